/*
 * Exposes the state of the current payment, plus network and timing data, as strings. The
 * constructor pulls the activity, item mapper and payment manager from the CocosInterface once.
 * Each getter then reads live from the PaymentManager, the mapper or the connectivity service.
 * Getters that touch the payment result swallow any exception and return null, and result fields
 * stay null until the manager reports the payment done. Boolean states come out as "1" or "0".
 */
package com.valriza;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valriza.framework.CocosInterface;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;

public class PayInfo {

    private final Context mContext;
    private final CocosInterface ccInc;
    private final PaymentManager paymentManager;
    private final ConnectivityManager mConnectMgr;
    private final ItemMapping mMapper;

    public PayInfo(CocosInterface ci) {
        ccInc = ci;
        mContext = ci.getActivity();
        mConnectMgr = (ConnectivityManager) mContext
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
        mMapper = ci.getItemMapper();
        paymentManager = ci.getPaymentManager();
    }

    /**
     * Counts only mobile and Wi-Fi as connected; no active network or any other network type gives
     * false.
     */
    private boolean isNetworkConnected() {
        NetworkInfo info = mConnectMgr.getActiveNetworkInfo();
        return (info != null && (info.getType() == ConnectivityManager.TYPE_MOBILE
                || info.getType() == ConnectivityManager.TYPE_WIFI));
    }

    public String getCustomOrderId() {
        return paymentManager.getCustomOrderId();
    }

    public String getCustomThemeVersion() {
        return paymentManager.getThemeVersion();
    }

    /**
     * Any exception thrown while fetching or reading the payment result is swallowed, leaving
     * null.
     */
    public String getMonthly() {
        String monthly = null;
        try {
            monthly = String.valueOf(paymentManager.getPayResult().getMonthly());
        } catch (Exception e) {}
        return monthly;
    }

    /**
     * Returns the result's pay code, the same value getPayCode gives.
     */
    public String getOrderId() {
        String orderId = null;
        try {
            orderId = paymentManager.getPayResult().getPayCode();
        } catch (Exception e) {}
        return orderId;
    }

    public String getPayCancelButtonStatus() {
        return String.valueOf(paymentManager.getCustomButtonCancelPressed() ? 1 : 0);
    }

    /**
     * Resolves the channel through the mapper from the result's pay code and SDK type; a failure
     * at either step yields null.
     */
    public String getPayChannel() {
        String payChannel = null;
        try {
            PaymentResult result = paymentManager.getPayResult();
            payChannel = mMapper.getPaySDKChannel(result.getPayCode(), result.getSdkType());
        } catch (Exception e) {}
        return payChannel;
    }

    public String getPayChannelNum() {
        return mMapper.getChannelID();
    }

    public String getPayCode() {
        String payCode = null;
        try {
            payCode = paymentManager.getPayResult().getPayCode();
        } catch (Exception e) {}
        return payCode;
    }

    public String getPayOkButtonStatus() {
        return String.valueOf(paymentManager.getCustomButtonOkPressed() ? 1 : 0);
    }

    /**
     * The result object is fetched first, but its value is reported only once isPayDone is true,
     * so an unfinished payment gives null.
     */
    public String getPayResult() {
        String payResult = null;
        try{
            PaymentResult result = paymentManager.getPayResult();
            if(paymentManager.isPayDone()) {
                payResult = String.valueOf(result.getPayResult());
            }
        } catch (Exception e) {}
        return payResult;
    }

    public String getPayResultParam() {
        String payResult = null;
        try{
            PaymentResult result = paymentManager.getPayResult();
            if(paymentManager.isPayDone()) {
                payResult = result.getReason();
            }
        } catch (Exception e) {}
        return payResult;
    }

    /**
     * Unlike getPayTime, returns null until the payment is done rather than stringifying the end
     * time.
     */
    public String getPayResultTime() {
        return !paymentManager.isPayDone() ? null
                      : String.valueOf(paymentManager.getEndPaymentTime());
    }

    public String getPayTime() {
        return String.valueOf(paymentManager.getBeginPaymentTime());
    }

    public String getPayType() {
        String payType = null;
        try {
            payType = String.valueOf(paymentManager.getPayResult().getSdkType());
        } catch (Exception e) {}
        return payType;
    }

    /**
     * Reports "1" when isNetworkConnected holds at call time, else "0".
     */
    public String getRecordNetStatus() {
        return isNetworkConnected() ? String.valueOf(1) : String.valueOf(0);
    }

    public String getRecordTime() {
        return String.valueOf(ccInc.getNetworkTS());
    }

}
