/*
 * Holds three separate tests. The first is a DBHelper round trip on the application context, the
 * second reads SimInfo's province code from the ICCID the shadow telephony reports, and the third
 * runs Config.versionCompare on pairs of strings. The database test resets the SDK's static state
 * first. It then checks that stored values differ from the plain ones while queries, updates and
 * deletes still match on plain arguments.
 */
package com.valriza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.valriza.Config;
import com.valriza.SimInfo;
import com.valriza.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The rules the service's jobs rest on: encrypted rows, province codes, version order.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void dbHelperStoresEncryptedAndFindsByEncryptedArguments() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SdkHost.resetSdk();
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        ContentValues values = new ContentValues();
        values.put("app_id", "10001");
        values.put("package_name", "com.a");
        values.put("sdk_type", 202);
        // insert gives the new row id, or -1 if the row was not stored.
        assertNotEquals(-1, helper.insert("app_info", null, values));

        helper.openDb();
        Cursor raw = helper.query("app_info", null, null, null, null, null, null);
        raw.moveToFirst();
        // The stored app_id is not its plain text; decrypt turns the stored sdk_type back into
        // "202", the integer now as a string.
        assertNotEquals("10001", raw.getString(raw.getColumnIndex("app_id")));
        assertEquals("202", helper.decrypt(raw.getString(raw.getColumnIndex("sdk_type"))));
        raw.close();
        // The arguments are given plain and still find the row, so the helper turns them into the
        // stored form before matching.
        Cursor found = helper.query("app_info", null, "app_id=? AND package_name=?", new String[] {"10001", "com.a"},
                null, null, null);
        assertEquals(1, found.getCount());
        found.close();
        helper.closeDb();

        ContentValues update = new ContentValues();
        update.put("sdk_type", 1);
        // update and delete give the number of rows they changed: 0 for an app_id that isn't
        // there, and 1 for the one row that is.
        assertEquals(0, helper.update("app_info", update, "app_id=?", new String[] {"10002"}));
        assertEquals(1, helper.update("app_info", update, "app_id=?", new String[] {"10001"}));
        assertEquals(1, helper.delete("app_info", "package_name=?", new String[] {"com.a"}));

        // the row id is stored plain, so its argument is not encrypted
        String id = String.valueOf(helper.insert("app_info", null, values));
        assertEquals(1, helper.update("app_info", update, "_id=? AND app_id=?", new String[] {id, "10001"}));
        assertEquals(1, helper.delete("app_info", "_id=?", new String[] {id}));
    }

    @Test
    public void provinceCodesComeFromTheIccid() {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // Each case pairs an ICCID with the expected code; the ICCID is also the assertion
        // message, so a failure names the case.
        String[][] cases = {
            {"89860001120000000000", "12"}, // China Mobile: the two digits after the issuer
            {"89860100811000000000", "01"}, // China Unicom, "8" form: 11 is province 1
            {"89860100901300000000", "02"}, // China Unicom, other form: 13 is province 2
            {"89860300000100000000", "01"}, // China Telecom area 010
            {"89860300003510000000", "04"}, // China Telecom area 351
            {"89860300009990000000", "30"}, // China Telecom area 999
            {"89860300000000000000", "00"}, // an area no province has
            {"12345678901234567890", "-1"}, // not a Chinese ICCID
        };
        for (String[] c : cases) {
            shadowOf(tm).setSimSerialNumber(c[0]);
            assertEquals(c[0], c[1], new SimInfo(app).getProvinceCode());
        }
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // With no SIM present the code is "-1", the same as for an ICCID that matches no case.
        assertEquals("-1", new SimInfo(app).getProvinceCode());
    }

    @Test
    public void versionsCompareByNumericParts() {
        // Missing parts count as 0, so "1.2" equals "1.2.0"; parts compare as numbers, so 10 beats
        // 9 and 9 loses to 12 where text order says otherwise.
        assertEquals(0, Config.versionCompare("1.2", "1.2.0"));
        assertEquals(1, Config.versionCompare("1.10", "1.9"));
        assertEquals(-1, Config.versionCompare("1.4.9", "1.4.12"));
        // A non-numeric part compares as 0, and an empty version gives -2, outside the -1, 0 and 1
        // of ordinary results.
        assertEquals(0, Config.versionCompare("1.a", "1.0"));
        assertEquals(-2, Config.versionCompare("", "1.0"));
    }
}
