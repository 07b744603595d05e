/*
 * A plugin whose payment is a user-sent SMS. It asks EgamePayExt for a pay code and splits that
 * code into an error code, a destination number and a message body. On success it opens the host's
 * payment dialog. The number and body are kept in fields and returned by getSmsAddress and
 * getSmsBody, so a payment request must fill them before those getters give useful values. The
 * channel id comes from an asset file and the item alias from the SDK params; init only marks the
 * plugin done.
 */
package com.valriza.sdk;

import android.text.TextUtils;

import cn.egame.terminal.paysdk.ext.EgamePayExt;

import com.valriza.Config;
import com.valriza.LogTag;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Tiny计费点，由业务弹出付费界面，由用户发送短信计费
 */

public class EgameTinySdk extends CocosPlugin {
    public static final String EGAME_ALIAS = "alias";
    /**
     * Start as null and are overwritten only by the pay-code fields that are present, so a shorter
     * later pay code leaves values from an earlier request in place.
     */
    private String number = null;
    private String msgBody = null;

    @Override
    public void initialize(CocosInterface ci) {
        super.initialize(ci);
    }

    @Override
    public boolean execute(String action, CocosArgs args, Object cb) throws Exception {
        boolean ret = false;
        if (null == args) {
            ret = false;
        } else if (action.equals(Config.ACTION_DO_PAYMENT)) {
            // Stays 0 if egame_channel.txt is missing or not a number, and the request still goes
            // ahead with channel 0. Example: a file holding "12345\n" trims to 12345.
            long avgChannel = 0;
            String alias = "";

            try {
                InputStream is = context.getResources().getAssets().open("egame_channel.txt");
                String avg_channel = readText(is);
                avgChannel = Long.valueOf(avg_channel.trim());
                is.close();
            } catch (Exception e) {
                LogTag.error("error: " + e);
            }

            alias = getSdkParam(EGAME_ALIAS);
            // A null or empty alias becomes "", so getPayCode always receives a non-null alias.
            if (TextUtils.isEmpty(alias))
                alias = "";

            String payInfo = EgamePayExt.getPayCode(context, alias, avgChannel);
            LogTag.debug("alias: %s, egameChannel: %s, payInfo: %s", alias, avgChannel, payInfo);

            int eventCode = 0;

            try {
                // Expected form is "code;number;body". Example: "0;10001234;ABC" sets eventCode 0,
                // number "10001234" and msgBody "ABC". StringTokenizer drops empty fields, so
                // "0;;ABC" makes ABC the number, and tokens after the third are ignored. A null
                // payInfo throws NullPointerException, which the catch turns into
                // REASON_CODE_FEEINFO_IS_NULL.
                StringTokenizer st = new StringTokenizer(payInfo, ";");
                String[] tokens = new String[st.countTokens()];
                int index = 0;
                while (st.hasMoreTokens()) {
                    tokens[index] = st.nextToken();
                    if (index == 0) {
                        // PayInfo中的第一项为错误码
                        eventCode = Integer.valueOf(tokens[index]);
                        LogTag.warn("errCode: %d", eventCode);
                        if (eventCode == EgamePayExt.REASON_CODE_FEEINFO_IS_NULL)
                            LogTag.warn(eventCode + ": 没有计费文件或者计费文件格式错误");
                        else if (eventCode == EgamePayExt.REASON_CODE_APPKEY_INVALID)
                            LogTag.warn(eventCode + ": CPCODE错误");
                        else if (eventCode == EgamePayExt.REASON_CODE_TOOLSCODE_INVALID)
                            LogTag.warn(eventCode + ": 道具别名错误");
                        else if (eventCode == EgamePayExt.REASON_CODE_CHANNELID_INVALID)
                            LogTag.warn(eventCode + ": 渠道号错误");
                        else if (eventCode == -104)
                            LogTag.warn(eventCode + ": 没有SIM卡");

                    } else {
                        if (index == 1)
                            number = tokens[index];
                        else if (index == 2)
                            msgBody = tokens[index];
                    }
                    index++;
                }
            } catch (Exception e) {
                LogTag.error("error: " + e);
                eventCode = EgamePayExt.REASON_CODE_FEEINFO_IS_NULL;
            }
            LogTag.debug("errCode: %d, number: %s, msgBody: %s", eventCode, number, msgBody);

            // Any non-zero code returns false without showing a dialog; the reason is only logged.
            if (eventCode != 0)
                ret = false;
            else {
                // Dialog fields come from getSdkItemInfo, and a missing key puts a null value in
                // the map.
                Map<String, String> sdkInfo = getSdkItemInfo();
                Map<String, String> itemParamsMap = new HashMap<String, String>();

                itemParamsMap.put("contentName", ccInc.getAppInfo().getAppName());
                itemParamsMap.put("itemName", sdkInfo.get("itemName"));
                itemParamsMap.put("itemPrice", sdkInfo.get("itemPrice"));
                itemParamsMap.put("itemNumber", sdkInfo.get("itemNumber"));
                showPayDialog(this, itemParamsMap);
                // True only means the dialog was requested; the charge itself is not known here.
                ret = true;
            }
        } else if (action.equals(Config.ACTION_INIT_SDK)) {
            initSdk();
            ret = true;
        }
        return ret;
    }

    @Override
    public String getSmsAddress() {
        return number;
    }

    @Override
    public String getSmsBody() {
        return msgBody;
    }

    /**
     * Copies the whole stream into memory in 1 KB chunks and closes it. On an I/O error the bytes
     * read so far are still returned. toString decodes with the platform default charset.
     */
    private String readText(InputStream in) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        try {
            while ((n = in.read(b)) != -1) {
                bo.write(b, 0, n);
            }
            bo.close();
            in.close();
        } catch (IOException e) {
            LogTag.error("readText(): " + e);
        }
        return bo.toString();
    }

    /**
     * Makes no SDK call; it only sets isDone so the host sees init as finished.
     */
    private void initSdk() {
        isDone = true;
    }
}
