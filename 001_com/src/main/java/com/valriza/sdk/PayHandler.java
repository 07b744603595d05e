/*
 * A Handler that parses a "key=value&..." result from a message with what 1000 and reports the
 * payment outcome to the plugin it was built with; messages with any other what are ignored. With
 * msg_code 100, pay_status 102 means success and 101 means failure, or cancel when error_code is
 * 503. Any other msg_code is reported from error_code alone, using the same 503 rule.
 */
package com.valriza.sdk;

import android.os.Handler;
import android.os.Message;

import com.valriza.LogTag;
import com.valriza.framework.CocosPlugin;

import java.util.HashMap;
import java.util.Map;

public class PayHandler extends Handler {
    public static final String STRING_MSG_CODE = "msg_code";
    public static final String STRING_PAY_PRICE = "pay_price";
    public static final String STRING_PAY_STATUS = "pay_status";
    public static final String STRING_ERROR_CODE = "error_code";
    public static final String STRING_CHARGE_STATUS = "3rdpay_status";

    private CocosPlugin plugin = null;

    public PayHandler(CocosPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        int msgWhat = msg.what;
        if (msgWhat == 1000) {
            int payStatus = -1;
            // msg.obj must be a String; the cast throws ClassCastException otherwise.
            String resultInfo = (String) msg.obj;

            // result is "key=value&key=value..."
            Map<String, String> map = new HashMap<String, String>();
            // Splitting on both separators yields alternating keys and values, an empty value kept
            // as "". Example: "msg_code=100&pay_status=102" becomes [msg_code, 100, pay_status, 102].
            String strTmp[] = resultInfo.split("&|=", -1);
            int i;
            // Pairs are read two at a time, so an odd part count such as "a=1&b" ([a, 1, b])
            // throws ArrayIndexOutOfBoundsException. A repeated key keeps its last value.
            for (i = 0; i < strTmp.length; i = i + 2) {
                map.put(strTmp[i], strTmp[i + 1]);
            }

            // msg_code must be present and numeric, since parseInt throws on null or on other
            // text.
            if (Integer.parseInt(map.get(STRING_MSG_CODE)) == 100) {
                Integer orderPrice = 0;
                int erroCode = 0;
                // Without pay_status nothing is reported. When it is present, pay_price is parsed
                // too and must then be numeric.
                if (map.get(STRING_PAY_STATUS) != null) {
                    payStatus = Integer.parseInt(map.get(STRING_PAY_STATUS));
                    orderPrice = Integer.parseInt(map.get(STRING_PAY_PRICE));
                    if (map.get(STRING_ERROR_CODE) != null) {
                        erroCode = Integer.parseInt(map.get(STRING_ERROR_CODE));
                    }
                    LogTag.debug("errcrCode: %d", erroCode);

                    // Example: "msg_code=100&pay_status=101&pay_price=1&error_code=503" reports a
                    // cancel. A status other than 101 or 102 reports nothing.
                    switch (payStatus) {
                        case 102:
                            this.plugin.setPaySuccess(null);
                            break;
                        case 101:
                            if (erroCode == 503)
                                this.plugin.setPayCancel();
                            else
                                this.plugin.setPayFail("付费失败！原因："
                                        + String.valueOf(erroCode));
                            break;
                    }
                }
            } else {
                // On this path error_code is required; a missing value makes parseInt throw.
                int errCode = Integer.parseInt(map.get(STRING_ERROR_CODE));
                LogTag.debug("errcrCode: %d", errCode);
                if (errCode == 503)
                    this.plugin.setPayCancel();
                else
                    this.plugin.setPayFail("付费失败！原因："
                            + String.valueOf(errCode));
            }
        }
    }
}
