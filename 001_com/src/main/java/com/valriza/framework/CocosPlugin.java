/*
 * Abstract base for payment SDK plugins, bound to the host framework through initialize(), which
 * stores the CocosInterface, takes its activity as context and looks up the plugin's sdkType.
 * Calls arrive through the execute overloads, which turn raw JSON text, a JSONArray or a
 * JSONObject into a CocosArgs wrapping an array and end in the abstract execute that each plugin
 * implements. Payment outcomes are reported through setPaySuccess, setPayFail and setPayCancel,
 * which tag a PaymentResult with sdkType and hand it to the payment manager. setPayCode must run
 * before getSdkParam or getSdkItemInfo, which both look items up by that code. Most other hooks
 * return null, false or do nothing until a subclass overrides them.
 */
package com.valriza.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valriza.ValriZaCallback;
import com.valriza.Config;
import com.valriza.ItemMapping;
import com.valriza.LogTag;
import com.valriza.payment.PaymentResult;
import com.valriza.util.SmsUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

abstract public class CocosPlugin {
    /**
     * Gates the payment action in execute, and CocosPluginEntry reuses an instance whose flag is
     * true without initializing it again.
     */
    public boolean isDone;
    public String id;
    public Context context;
    public CocosInterface ccInc;
    private String payCode;
    /**
     * Set by initialize from the plugin manager entries; 256 when no entry lists this class.
     */
    private int sdkType;
    private PluginActionListener mPluginActionListener;

    public String createDataBatch() {
        return null;
    }

    public void dismissPayDialog() {
        if (ccInc.getPaymentManager() != null) {
            ccInc.getPaymentManager().dismssDialog();
        }
    }

    /**
     * For the payment action the plugin is registered for activity results and the start time is
     * recorded even when isDone is false, in which case false is returned and the subclass never
     * sees the call. Other actions are always passed on. The cast to Object picks the abstract
     * overload rather than calling this method again.
     */
    public boolean execute(String action, CocosArgs args, CocosCallbackCtx callbackContext) throws Exception {
        boolean ret = false;
        if (ccInc.inTestMode()) {
            LogTag.verbose("execute(): action=" + action + ", args=" + args);
        }
        if (action.equals(Config.ACTION_DO_PAYMENT)) {
            ccInc.setActivityResultCallback(this);
            ccInc.getPaymentManager().setBeginPaymentTime();
            if (!isDone) {
                return ret;
            }
        }
        ret = execute(action, args, (Object)callbackContext);
        return ret;
    }

    public abstract boolean execute(String action, CocosArgs args, Object callbackContext) throws Exception;

    /**
     * A null string becomes [{}], so the plugin always gets at least one argument. Otherwise the
     * text must parse as a JSON array, or the org.json constructor throws.
     */
    public boolean execute(String action, String rawArgs, CocosCallbackCtx callbackId) throws Exception {
        JSONArray args;
        if (rawArgs == null)  {
            JSONObject tmpObj = new JSONObject();
            args = new JSONArray();
            args.put(tmpObj);
        } else  {
            args = new JSONArray(rawArgs);
        }
        return execute(action, args, callbackId);
    }

    public boolean execute(String action, JSONArray args, CocosCallbackCtx callbackId) throws Exception {
        if (args == null) {
            JSONObject tmpObj = new JSONObject();
            args = new JSONArray();
            args.put(tmpObj);
        }
        return execute(action, new CocosArgs(args), callbackId);
    }

    /**
     * The object becomes the single element of an array, so {"a":1} reaches the plugin as
     * [{"a":1}], and null as [{}].
     */
    public boolean execute(String action, JSONObject args, CocosCallbackCtx callbackId) throws Exception {
        if (args == null) {
            args = new JSONObject();
        }
        JSONArray tmpObj = new JSONArray();
        tmpObj.put(args);
        return execute(action, new CocosArgs(tmpObj), callbackId);
    }

    public void executeSendSms() {
        if (ccInc.getPaymentManager() != null) {
            ccInc.getPaymentManager().executeSendSms();
        }
    }

    /**
     * Returns null before initialize; most other accessors use ccInc directly and would throw at
     * that point.
     */
    public Activity getActivity() {
        return ccInc != null ? ccInc.getActivity() : null;
    }

    public ValriZaCallback getCallback() {
        return ccInc.getCallback();
    }

    @Deprecated
    public Class getClazz() {
        return this.getClass();
    }

    public String getCustomOrderId() {
        return null;
    }

    public String getJsonStringSafed(JSONObject json, String key) {
        return Config.getJsonStringSafed(json, key);
    }

    public ItemMapping getMapper() {
        return ccInc.getItemMapper();
    }

    public String[] getMulitSmsAddress() {
        return null;
    }

    public String[] getMulitSmsBody() {
        return null;
    }

    /**
     * Linear scan of the manager's entries, comparing each pluginClass with this object's fully
     * qualified class name; the first match wins. Any exception, such as a missing plugin manager,
     * is logged, and the method falls back to 256, the same default an entry's type starts with.
     */
    public int getPluginType() {
        try {
            Collection<CocosPluginEntry> cpc = ccInc.getPluginManager().getEntries().values();
            Iterator<CocosPluginEntry> itr = cpc.iterator();
            while (itr.hasNext()) {
                CocosPluginEntry entry = itr.next();
                if (entry.pluginClass.equals(getClass().getName())) {
                    return entry.type;
                }
            }
        } catch (Exception e) {
            LogTag.error("getPluginType error: ", e);
        }
        return 256;
    }

    /*
     * 获取配置文件中配置数据
     */
    public String getSdkConfigParam(String type, String name) throws Exception {
        // The type picks the configuration root element, and name selects a value beneath it.
        Element root = ccInc.getItemMapper().getRootElement(type);
        return ccInc.getItemMapper().getElementValue(name, root);
    }

    /**
     * payCode stays null until setPayCode runs, and whatever it holds is what the mapper receives.
     */
    public Map<String, String> getSdkItemInfo() throws Exception {
        return ccInc.getItemMapper().getPaySdkItemInfo(payCode);
    }

    public String getSdkParam(String paramName) throws Exception {
        Element root = ccInc.getItemMapper().getPaySDKElement(payCode, sdkType);
        return ccInc.getItemMapper().getElementValue(paramName, root);
    }

    public String getSmsAddress() {
        return null;
    }

    public String getSmsBody() {
        return null;
    }

    public SmsUtil getSmsUtil() {
        return ccInc.getPaymentManager() != null ? ccInc.getPaymentManager().getSmsUtil() : null;
    }

    /**
     * getPluginType reads this.ccInc, so the field has to be assigned before sdkType is computed.
     */
    public void initialize(CocosInterface ccInc) {
        this.ccInc = ccInc;
        this.context = ccInc.getActivity();
        sdkType = getPluginType();
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.debug("Initialize sdk plugin[%d]", sdkType);
        }
    }

    public boolean isMulitSmsSend() {
        return false;
    }

    public boolean isSoundOn() {
        return true;
    }

    public void moreApps(Context context) {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    public void onDestroy() {

    }

    public Object onMessage(String id, Object data) {
        return null;
    }

    public void onNewIntent(Intent intent) {

    }

    public void onPause(boolean multitasking) {

    }

    public void onResume(boolean multitasking) {

    }

    /**
     * The listener is optional. It receives this plugin's sdkType along with the message.
     */
    public void setActionFail(String message) {
        if (mPluginActionListener != null)
            mPluginActionListener.onActionFail(sdkType, message);
    }

    public void setActionSuccess(String message) {
        if (mPluginActionListener != null) {
            mPluginActionListener.onActionSuccess(sdkType, message);
        }
    }

    public void setPayCancel() {
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.debug("setPayCancel()");
        }
        // A cancel reports PAY_CANCELED with NO_RESULT. setPayFail uses PAY_FAILED and setPaySuccess
        // PAY_SUCCESS.
        PaymentResult result = new PaymentResult(sdkType, PaymentResult.PAY_CANCELED, PaymentResult.Status.NO_RESULT);
        if (ccInc.getPaymentManager() != null) {
            ccInc.getPaymentManager().setPayResult(result);
        }
    }

    void setPayCode(String code) {
        payCode = code;
    }

    /**
     * The default reason is taken from StatusMessages by the status's ordinal, so that array needs
     * an entry for each Status constant.
     */
    public void setPayFail(PaymentResult.Status status) {
        setPayFail(status, PaymentResult.StatusMessages[status.ordinal()]);
    }

    /**
     * The result is dropped without notice when there is no payment manager; the debug line is
     * written only in test mode.
     */
    public void setPayFail(PaymentResult.Status status, String reason) {
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.debug("setPayFail(): status=%d, reason=%s", status.ordinal(), reason);
        }
        PaymentResult result = new PaymentResult(sdkType, PaymentResult.PAY_FAILED, status, reason);

        if (ccInc.getPaymentManager() != null) {
            ccInc.getPaymentManager().setPayResult(result);
        }
    }

    public void setPayFail(String reason) {
        setPayFail(PaymentResult.Status.NO_RESULT, reason);
    }

    /**
     * Reports success with a null message.
     */
    public void setPaySuccess() {
        setPaySuccess(null);
    }

    public void setPaySuccess(String message) {
        if (ccInc != null && ccInc.inTestMode()) {
            LogTag.debug("setPaySuccess(): reason=%s", message);
        }
        PaymentResult result = new PaymentResult(sdkType, PaymentResult.PAY_SUCCESS, PaymentResult.Status.NO_RESULT, message);

        if (ccInc.getPaymentManager() != null) {
            ccInc.getPaymentManager().setPayResult(result);
        }
    }

    public void setPluginActionListener(PluginActionListener listener) {
            mPluginActionListener = listener;
        }

    public void showAbout(String message) {

    }

    /**
     * Does nothing when the framework has no payment manager.
     */
    public void showPayDialog(CocosPlugin plugin, Map<String, String> paramMap) {
        if (ccInc.getPaymentManager() != null) {
            ccInc.getPaymentManager().showDialog(plugin, paramMap);
        }
    }

    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("sdkType: "+sdkType).append(", done: "+isDone);
        return str.toString();
    }

    /**
     * Both callbacks receive the plugin's sdkType and the message string given to setActionFail or
     * setActionSuccess.
     */
    public static interface PluginActionListener {
        public void onActionFail(int sdkType, String action);

        public void onActionSuccess(int sdkType, String action);
    }
}
