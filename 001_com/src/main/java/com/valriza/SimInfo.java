/*
 * Collects SIM and serving-cell details from TelephonyInfo and formats each as a string for
 * reporting. The cell location is captured once in the constructor, so cell id, area code and
 * coordinates reflect that moment rather than later moves. The public getters check isSimReady
 * first and fall back to null, "0" or "-1" when the SIM is not ready. The province code comes from
 * the ICCID: parseIccId checks the prefix and issuer digits, then hands the rest to one of three
 * operator-specific parsers that map digit groups to numeric province ids.
 */
package com.valriza;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

public class SimInfo {

    private final TelephonyInfo mTelephonyInfo;
    /**
     * Set only in the constructor and never refreshed.
     */
    private CellLocation mCellLocation;

    public SimInfo(Context context) {
        mTelephonyInfo = new TelephonyInfo(context);
        if(mTelephonyInfo != null) {
            mCellLocation = mTelephonyInfo.getCellLocation();
        }
    }

    /**
     * Takes the two digits at indices 2–3 as the id when the string is longer than 4 characters,
     * else -1. Non-digits throw NumberFormatException, which getProvinceCode catches.
     */
    private int parseCmcc(String imsi) throws Exception {
        int provId = -1;

        if(imsi.length() > 4) {
            provId = Integer.parseInt(imsi.substring(2, 4));
        }
        return provId;
    }

    // Maps the province digits of a China Unicom ICCID to a province id.
    private int parseCncc(String iccId) throws Exception {
        int provId = -1;

        // The character at index 2 selects the layout: "8" reads the id from indices 3–4, anything
        // else from indices 4–5. Example: "008113" gives id 11, which maps to 1. An id missing
        // from the table yields 0, while a string shorter than 6 keeps -1.
        if(iccId.length() >= 6) {
            String flag = iccId.substring(2, 3);
            int id = flag.equals("8") ? Integer.parseInt(iccId.substring(3, 5))
                                               : Integer.parseInt(iccId.substring(4, 6));
            provId = 10 == id ? 5 :
                 11 == id ? 1 :
                 13 == id ? 2 :
                 17 == id ? 15 :
                 18 == id ? 3 :
                 19 == id ? 4 :
                 30 == id ? 12 :
                 31 == id ? 9 :
                 34 == id ? 10 :
                 36 == id ? 11 :
                 38 == id ? 13 :
                 50 == id ? 21 :
                 51 == id ? 19 :
                 59 == id ? 20 :
                 70 == id ? 28 :
                 71 == id ? 17 :
                 74 == id ? 18 :
                 75 == id ? 14 :
                 76 == id ? 16 :
                 79 == id ? 25 :
                 81 == id ? 22 :
                 83 == id ? 31 :
                 84 == id ? 26 :
                 85 == id ? 23 :
                 86 == id ? 24 :
                 87 == id ? 27 :
                 88 == id ? 29 :
                 89 == id ? 30 :
                 90 == id ? 7 :
                 91 == id ? 6 :
                 97 == id ? 8 : 0;
        }
        return provId;
    }

    // Maps the area code digits of a China Telecom ICCID to a province id.
    private int parseCtcc(String iccId) throws Exception {
        int provId = -1;

        // Reads a three-digit code from indices 4–6 and matches it against single values and
        // inclusive ranges. Two-digit codes such as 10 match only when index 4 holds a zero, e.g.
        // "xxxx010" gives 10 and so 1. Unmatched codes give 0.
        if(iccId.length() >= 6) {
            int id = Integer.parseInt(iccId.substring(4, 7));
            provId = 10 == id ? 1 :
                21 == id ? 9 :
                22 == id ? 2 :
                23 == id ? 31 :
                (310 <= id && 340 >= id) ? 3 :
                (349 <= id && 359 >= id) ? 4 :
                (470 <= id && 483 >= id) ? 5 :
                ((410 <= id && 429 >= id) || 24 == id) ? 6 :
                (431 <= id && 448 >= id) ? 7 :
                (451 <= id && 469 >= id) ? 8 :
                ((510 <= id && 527 >= id) || 25 == id) ? 10 :
                (570 <= id && 580 >= id) ? 11 :
                (550 <= id && 566 >= id) ? 12 :
                (591 <= id && 599 >= id) ? 13 :
                ((790 <= id && 799 >= id) || 701 == id) ? 14 :
                ((530 <= id && 546 >= id) || (631 <= id && 635 >= id)) ? 15 :
                (370 <= id && 398 >= id) ? 16 :
                ((710 <= id && 728 >= id) || 27 == id) ? 17 :
                (730 <= id && 746 >= id) ? 18 :
                ((660 <= id && 668 >= id) || (750 <= id && 769 >= id) ||
                        20 == id) ? 19 :
                (770 <= id && 779 >= id) ? 20 :
                898 == id ? 21 :
                ((812 <= id && 839 >= id) || 28 == id) ? 22 :
                (851 <= id && 859 >= id) ? 23 :
                ((691 <= id && 692 >= id) || (870 <= id && 888 >= id)) ? 24 :
                (891 <= id && 897 >= id) ? 25 :
                ((910 <= id && 919 >= id) || 29 == id) ? 26 :
                (930 <= id && 943 >= id) ? 27 :
                (951 <= id && 955 >= id) ? 29 :
                (970 <= id && 979 >= id) ? 28 :
                ((901 <= id && 909 >= id) || (990 <= id && 999 >= id)) ? 30 : 0;
        }
        return provId;
    }

    // Picks the operator from the issuer digits after the "8986" prefix.
    private int parseIccId(String iccId) throws Exception {
        // prov stays 0 when the prefix is 8986 but the issuer digits at indices 4–5 match none of
        // the listed codes.
        int prov = 0;

        if(iccId.length() > 0) {
            String flag = iccId.substring(0, 4);
            // With the 8986 prefix the issuer pair picks the parser, and each parser gets the
            // ICCID from index 6 on, so their offsets count from there. Without the prefix, only
            // the first four characters go to parseCmcc, which needs more than four characters and
            // so returns -1.
            if(flag.equals("8986")) {
                String s = iccId.substring(4, 6);
                if(s.equals("00") || s.equals("02") || s.equals("07")) {
                    prov = parseCmcc(iccId.substring(6, iccId.length()));
                } else if(s.equals("01")) {
                    prov = parseCncc(iccId.substring(6, iccId.length()));
                } else if(s.equals("03")) {
                    prov = parseCtcc(iccId.substring(6, iccId.length()));
                }
            } else {
                prov = parseCmcc(flag);
            }
        } else {
            // An empty ICCID reports -1, the same value getProvinceCode uses for no data.
            prov = -1;
        }
        return prov;
    }

    /**
     * GSM phones report the GSM cell id and CDMA phones the base station id. Any other phone type,
     * a null or mismatched location class, or a SIM that is not ready leaves "0".
     */
    public String getCid() {
        int cid = 0;

        if(mTelephonyInfo.isSimReady()) {
            int type = mTelephonyInfo.getPhoneType();
            if(type == TelephonyManager.PHONE_TYPE_GSM) {
                if(mCellLocation instanceof GsmCellLocation) {
                    cid = ((GsmCellLocation) mCellLocation).getCid();
                }
            } else if(type == TelephonyManager.PHONE_TYPE_CDMA) {
                if(mCellLocation instanceof CdmaCellLocation) {
                    cid = ((CdmaCellLocation) mCellLocation).getBaseStationId();
                }
            }
        }
        return String.valueOf(cid);
    }

    public String getCountryCode() {
        return !mTelephonyInfo.isSimReady() ? null : mTelephonyInfo.getCountryCode();
    }

    public String getIccId() {
        return !mTelephonyInfo.isSimReady() ? null : mTelephonyInfo.getIccId();
    }

    public String getImsi() {
        return !mTelephonyInfo.isSimReady() ? null : mTelephonyInfo.getImsi();
    }

    /**
     * Same pattern as getCid, using the GSM location area code or the CDMA network id.
     */
    public String getLac() {
        int lac = 0;

        if(mTelephonyInfo.isSimReady()) {
            int type = mTelephonyInfo.getPhoneType();
            if(type == TelephonyManager.PHONE_TYPE_GSM) {
                if(mCellLocation instanceof GsmCellLocation) {
                    lac = ((GsmCellLocation) mCellLocation).getLac();
                }
            } else if(type == TelephonyManager.PHONE_TYPE_CDMA) {
                if(mCellLocation instanceof CdmaCellLocation) {
                    lac = ((CdmaCellLocation) mCellLocation).getNetworkId();
                }
            }
        }
        return String.valueOf(lac);
    }

    /**
     * Only CDMA locations carry base station coordinates, so GSM phones always get "0".
     */
    public String getLat() {
        int lat = 0;

        if(mTelephonyInfo.isSimReady()) {
            if(mTelephonyInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                if(mCellLocation instanceof CdmaCellLocation) {
                    lat = ((CdmaCellLocation) mCellLocation).getBaseStationLatitude();
                }
            }
        }
        return String.valueOf(lat);
    }

    public String getLon() {
        int lon = 0;

        if(mTelephonyInfo.isSimReady()) {
            if(mTelephonyInfo.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                if(mCellLocation instanceof CdmaCellLocation) {
                    lon = ((CdmaCellLocation) mCellLocation).getBaseStationLongitude();
                }
            }
        }
        return String.valueOf(lon);
    }

    public String getMcc() {
        return !mTelephonyInfo.isSimReady() ? null :
                         mTelephonyInfo.getSimOperator().substring(0, 3);
    }

    /**
     * GSM phones take characters 3–4 of the operator code, e.g. operator "12345" gives MCC "123"
     * and MNC "45". CDMA phones use the cell's system id instead.
     */
    public String getMnc() {
        String mnc = null;
        if(mTelephonyInfo.isSimReady()) {
            int type = mTelephonyInfo.getPhoneType();
            if(type == TelephonyManager.PHONE_TYPE_GSM) {
                mnc = mTelephonyInfo.getSimOperator().substring(3, 5);
            } else if(type == TelephonyManager.PHONE_TYPE_CDMA) {
                if(mCellLocation instanceof CdmaCellLocation) {
                    mnc = String.valueOf(((CdmaCellLocation) mCellLocation).getSystemId());
                }
            }
        }
        return mnc;
    }

    /**
     * Other phone types give null.
     */
    public String getNetType() {
        String netType = null;

        if(mTelephonyInfo.isSimReady()) {
            int type = mTelephonyInfo.getPhoneType();
            netType = type == TelephonyManager.PHONE_TYPE_GSM  ? "GSM" :
                type == TelephonyManager.PHONE_TYPE_CDMA ? "CDMA" : null;
        }
        return netType;
    }

    /**
     * Single-digit ids are zero-padded, e.g. 5 becomes "05", while -1 and ids from 10 up print as
     * is. A parse exception is logged and leaves id at -1, and a SIM that is not ready gives "-1".
     */
    public String getProvinceCode() {
        String prov = "-1";
        int id = -1;

        if(mTelephonyInfo.isSimReady()) {
            try {
                id = parseIccId(mTelephonyInfo.getIccId());
            } catch (Exception e) {
                LogTag.error("parse icc error: ", e);
            }
            prov = (id > -1 && id < 10) ? "0" + String.valueOf(id)
                                             : String.valueOf(id);
        }
        return prov;
    }

    public String getRoam() {
        int roam = 0;

        // "1" only when the SIM is ready and TelephonyInfo reports roaming; the && skips getRoam
        // when the SIM is not ready.
        roam = mTelephonyInfo.isSimReady() && mTelephonyInfo.getRoam() ? 1 : 0;
        return String.valueOf(roam);
    }

    /**
     * Maps exact operator codes to "0", "1" or "2". An unlisted or null operator, or a SIM that is
     * not ready, gives "-1".
     */
    public String getSimType() {
        int type = -1;

        if(mTelephonyInfo.isSimReady()) {
            String operator = mTelephonyInfo.getSimOperator();
            if(operator != null) {
                if(operator.equals("46000")
                        || operator.equals("46002") || operator.equals("46007")) {
                    type = 0;
                } else if(operator.equals("46001")) {
                    type = 1;
                } else if(operator.equals("46003")) {
                    type = 2;
                }
            }
        }
        return String.valueOf(type);
    }

}
