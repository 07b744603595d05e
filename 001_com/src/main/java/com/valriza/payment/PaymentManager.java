/*
 * Runs one in-app purchase at a time: picks the payment SDK to use, hands the item data to that
 * SDK's plugin, drives SMS sending for it, and routes the outcome back to the caller. make()
 * builds the single instance and getInstance() returns it. pay() looks up the item, execPayment()
 * chooses sdkType, and exec() turns the item map into JSON and dispatches it through the host
 * interface. SmsUtil reports through onAction(), which updates the plugin saved by exec(). The
 * plugin's results come back through setPayResult(), which calls the PaymentCallback stored by the
 * latest pay(), so pay() must run before any result arrives.
 */
package com.valriza.payment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;

import com.valriza.ValriZaApi;
import com.valriza.Config;
import com.valriza.ItemMapping;
import com.valriza.LogTag;
import com.valriza.PayItemInfo;
import com.valriza.SimInfo;
import com.valriza.event.EventEntry;
import com.valriza.event.EventHandler;
import com.valriza.framework.CocosCallbackCtx;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.framework.CocosPluginEntry;
import com.valriza.gui.CustomPaymentDialog;
import com.valriza.gui.ICustomDialog;
import com.valriza.gui.SkinManager;
import com.valriza.util.ChannelsParser;
import com.valriza.util.FileUtil;
import com.valriza.util.SmsCallback;
import com.valriza.util.SmsUtil;
import com.valriza.util.TinyItemMapping;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements SmsCallback so SmsUtil can report send progress here, and EventListener so
 * configuration event "0001" arrives in onEventSuccess().
 */
public class PaymentManager implements SmsCallback, EventHandler.EventListener {

    /**
     * Host interface that supplies the activity, thread pool, plugin manager, item mapper, shared
     * preferences and log posting.
     */
    private final CocosInterface   ccInc;
    /**
     * Written once by make(); PaymentResult's constructor also reads it through getInstance().
     */
    private static PaymentManager  mInstance       = null;

    // 用于监听系统短信发送、接收情况
    private final SmsUtil          mSmsUtil;
    /**
     * Set by pay() and called by setPayResult(), so a result delivered before the first pay() has
     * no callback to go to.
     */
    private PaymentCallback        payCallback;
    private ItemMapping            mapper;

    /**
     * Plugin for the chosen sdkType, fetched in exec(); executeSendSms(), onAction() and
     * getCustomOrderId() all act on this same plugin.
     */
    private CocosPlugin            plugin;
    /**
     * Rebuilt by each pay() around that call's callback; short error strings go here alongside
     * payFailed().
     */
    private CocosCallbackCtx       callbackContext;

    /**
     * Opened in executeSendSms() only long enough to read the item mapper entry.
     */
    private ZipFile                zipFile = null;

    // 最终计费SDK
    private int                    sdkType;
    // 前一次进行的是SDK切换
    private int                    originSdkType = 0x100;
    /**
     * Dialog created by showDialog(); both dismiss helpers null it after closing it.
     */
    private ICustomDialog           payDialog;
    /**
     * Both button flags are reset to false at the start of every pay() and are then set through
     * the public setters.
     */
    private boolean				   mIsButtonOkPressed;
    private boolean				   mIsButtonCancelPressed;
    /**
     * Last result passed to setPayResult(), kept for getPayResult().
     */
    private PaymentResult		   paymentResult;
    private String                 payCode;
    private boolean				   monthly;
    /**
     * Network timestamps written by setBeginPaymentTime() and setEndPaymentTime().
     */
    private long 				   beginPayment;
    private long 				   endPayment;
    private String				   themeVersion;
    /**
     * False from setBeginPaymentTime() until setEndPaymentTime() sets it true.
     */
    private boolean				   payDone;


    /**
     * Registers itself as SmsUtil's callback before anything else uses it. The process scan is
     * submitted to the host thread pool so the installed-package query does not run on the
     * caller's thread.
     */
    private PaymentManager(CocosInterface in) {
        ccInc = in;
        mSmsUtil = new SmsUtil(in);
        mSmsUtil.setSmsCallback(this);
        ccInc.getThreadPool().submit(new Runnable() {
            public void run() {
                getRunningProcess(ccInc.getActivity());
            }
        });

    }
    /**
     * Maps each running process to an installed application by matching process names. The
     * "system" and "com.android.phone" processes are skipped, and processes with no matching
     * application are dropped.
     */
    private List<ApplicationInfo> getRunningProcess(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        // Loads the installed-application list once, so each lookup below is a linear scan of that
        // list.
        PackagesInfo packages = new PackagesInfo(context);
        List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
        ApplicationInfo info;
        for (ActivityManager.RunningAppProcessInfo p : procList) {
            if (p.processName.equals("system") || p.processName.equals("com.android.phone"))
                continue;
            info = packages.getInfo(p.processName);
            if (info != null)
                list.add(info);
        }
        return list;
    }

    /**
     * Snapshot of installed applications, including those flagged as uninstalled, sorted by
     * display name; getInfo() returns the first entry whose processName matches.
     */
    private class PackagesInfo {
        private final List<ApplicationInfo> appList;

        PackagesInfo(Context context) {
            PackageManager manager = context.getApplicationContext().getPackageManager();
            appList = manager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            Collections.sort(appList, new ApplicationInfo.DisplayNameComparator(manager));
        }

        /**
         * Returns null for a null name or when no application matches.
         */
        ApplicationInfo getInfo(String processName) {
            if (processName != null) {
                for (ApplicationInfo rt : appList) {
                    if (processName.equals(rt.processName))
                        return rt;
                }
            }
            return null;
        }
    }

    /**
     * Converts the item map to JSON and sends the action to the plugin for sdkType. On a JSON
     * error or null params it reports ITEM_INVALID to both callbackContext and callback and
     * returns false. Note that this failure result carries the configured SDK type, not the
     * sdkType argument.
     */
    private boolean exec(int sdkType, String action, PaymentCallback callback, Map<String, String> messageContext) {
        if (ccInc.inTestMode()) {
            LogTag.debug("exec(): sdkType=%d, action=%s, map=%s", sdkType, action, messageContext);
        }
        JSONObject params;
        try {
            params = convertToJson(messageContext);
        } catch (JSONException e) {
            if (callbackContext != null) {
                callbackContext.error("json error: " + e);
            }

            callback.payFailed(new PaymentResult(ccInc.getPaymentSdkType(),
                    PaymentResult.PAY_FAILED, PaymentResult.Status.ITEM_INVALID));
            return false;
        }

        if (params == null) {
            if (callbackContext != null) {
                callbackContext.error("item invalid");
            }

            callback.payFailed(new PaymentResult(ccInc.getPaymentSdkType(),
                    PaymentResult.PAY_FAILED, PaymentResult.Status.ITEM_INVALID));
            return false;
        }

        // Saved in the field so that later SMS and dialog events reach the same plugin.
        plugin = ccInc.getPluginManager().getPlugin(sdkType);
        // A plugin that has not finished setup gets ACTION_INIT_SDK before the real action is
        // dispatched.
        if (plugin != null && !plugin.isDone)
            ccInc.exec(sdkType, Config.ACTION_INIT_SDK, null, null);

        return ccInc.exec(sdkType, action, callback, params);
    }

    /**
     * Hides the SMS progress dialog and closes the payment dialog only if it is showing. A dialog
     * that is not showing keeps its reference.
     */
    private void dimissDialog() {
        if (mSmsUtil != null) {
            mSmsUtil.hideProgressDialog();
        }
        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
            payDialog = null;
        }
    }

    /**
     * Returns true only when the itemPrice entry is non-empty and parses above 3000: "3000" gives
     * false and "3000.5" gives true. All other keys are skipped, and a parse failure is swallowed
     * and gives false.
     */
    private boolean exceedPaySum(Map<String, String> map) {
        try {
            for (String key : map.keySet()) {
                String value = map.get(key);
                if (!key.equals("itemPrice")) {
                    continue;
                }
    
                if (!TextUtils.isEmpty(value)) {
                    return Double.valueOf(value) > 3000;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Chooses the SDK and then pays. In emulated mode it uses 0xff directly. Otherwise it takes
     * the configured type, may switch to an online SDK, may fall back when the item's element is
     * empty, and lets the channel restriction file override the choice. It then creates the cache
     * lock file and requests event "0001".
     */
    private boolean execPayment(Map<String, String> map, String payCode,
            PaymentCallback callback) {
        InputStream is = null;
        String operator = ccInc.getOperator();
        // Reset on every call because pay() reads this field after the call to report the switch.
        // 0x100 is the value getOnlinePayment() returns when no SDK is found.
        sdkType = 0x100;

        String ch = null;

        if (ccInc.isEmuPay()) {
            sdkType = 0xff;
        } else {
            if (ccInc.getFilter() != null) {
                sdkType = ccInc.getPaymentSdkType();
            }

            // Reached when no filter is set or when the configured type is itself 0x100.
            if (sdkType == 0x100) {
                sdkType = ccInc.getPaymentSdkType();
                // For example, itemPrice "5000", or no cellular service, moves the payment to an
                // online SDK if a network is active. With no network it fails with
                // NO_CONNECTIVITY.
                if (exceedPaySum(map) || !ccInc.inServiceState()) {
                    if (ccInc.isActiveNetwork()) {
                        sdkType = getOnlinePayment();
                        // The operator is also switched so that the channel lookup below searches
                        // the online entries.
                        operator = Config.OPERATOR_ONLINE;
                    }
                    else {
                        sdkType = 0x100;
                        if (callbackContext != null) {
                            callbackContext.error("no connect");
                        }

                        callback.payFailed(new PaymentResult(sdkType,
                                PaymentResult.PAY_FAILED, PaymentResult.Status.NO_CONNECTIVITY));
                        return false;
                    }
                }
            }

            // Mapper errors are swallowed, which leaves element null and skips the empty-element
            // branch.
            Element element = null;
            try {
                element = this.mapper.getPaySDKElement(payCode, sdkType);
            } catch (Exception e) {
            }

            boolean isEmpty = false;
            try {
                isEmpty = this.mapper.isElementEmpty(element);
            } catch (Exception e) {

            }

            // The item exists but has no entry for this SDK. Type 3 falls back to the saved SDK
            // type when the saved province equals the SIM's province, and to 0 otherwise; every
            // other type fails with NO_ITEM.
            if (element != null && isEmpty) {
                if (sdkType != 3) {
                    if (callbackContext != null) {
                        callbackContext.error("no item");
                    }

                    callback.payFailed(new PaymentResult(sdkType,
                            PaymentResult.PAY_FAILED, PaymentResult.Status.NO_ITEM));
                    return false;
                } else {
                    String province = ccInc.getSharedPreferences("valriza_sdk_type", "province");
                    SimInfo simInfo = new SimInfo(ccInc.getActivity());
                    if (!TextUtils.isEmpty(province) && province.equals(simInfo.getProvinceCode())) {
                        sdkType = Integer.valueOf(ccInc.getSharedPreferences(
                                "valriza_sdk_type", "sdkType"));
                    } else {
                        sdkType = 0;
                    }
                }
            }

            // 初始化SDK切换filter
            AssetManager am = ccInc.getActivity().getResources().getAssets();
            // Channel config outcome: a null ch keeps sdkType, an empty ch resets it to 0x100, and
            // a non-empty ch picks the default SDK for that mccmnc.
            try {
                is = am.open(Config.CHANNEL_RESTRICT_CONFIG);
                ChannelsParser parser = new ChannelsParser(is);
                ch = parser.getDefaultMccmnc(mapper.getChannelID(), operator);
                if (ch != null) {
                    if (!TextUtils.isEmpty(ch)) {
                        sdkType = ((ValriZaApi)ccInc).getDefaultPaymentSdk(ch);
                    } else {
                        sdkType = 0x100;
                    }
                }
                is.close();
            } catch (IOException e) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e1) {
                    }
                }
            }

            // The lock file is created here and deleted in setEndPaymentTime(), so it exists from
            // SDK selection until a result is recorded.
            File cacheDir = FileUtil.getCacheDir(ccInc.getActivity());
            File f = new File(cacheDir, ".lock");
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    LogTag.error("createNewFile error: ", e);
                }
            }

            // The reply arrives later in onEventSuccess(), independent of the payment dispatched
            // below.
            List<String> eventIds = new ArrayList<String>();
            // 获取配置信息
            eventIds.add("0001");
            EventHandler.getInstance()
                    .requestEvents(eventIds, this);
        }

        // The emulated path reaches this line directly with sdkType 0xff, skipping the selection
        // steps, the lock file and the event request.
        return exec(sdkType, Config.ACTION_DO_PAYMENT, callback, map);
    }

    /**
     * Throws until make() has run; it is not synchronized, unlike make().
     */
    public static PaymentManager getInstance() {
        if (mInstance == null) {
            throw new RuntimeException("PaymentManager.getInstance() can't be called before make()");
        }
        return mInstance;
    }

    // 获取一个在线支付SDK
    private int getOnlinePayment() {
        // Searches in two passes: first default entries whose mccmnc contains the online operator,
        // then any entry that does. With several matches, HashMap iteration order decides which
        // one wins. Returns 0x100 when none match.
        HashMap<Integer, CocosPluginEntry> pluginMap =
                ccInc.getPluginManager().getEntries();
        for (CocosPluginEntry entry : pluginMap.values()) {           
            if (entry.isDefault && entry.mccmnc != null &&
                    entry.mccmnc.contains(Config.OPERATOR_ONLINE)) {
                return entry.type;
            }
        }
        for (CocosPluginEntry entry : pluginMap.values()) {        
            if (entry.mccmnc != null &&
                    entry.mccmnc.contains(Config.OPERATOR_ONLINE)) {
                return entry.type;
            }
        }
        return 0x100;
    }

    /**
     * Joins the values as result-old-failed-new; for example, result 1, old 2, failed 5 and new 5
     * give "1-2-5-5".
     */
    private String getSDKSwitchResult(int oldSdkType, int failedSdkType, int newSdkType, int result) {
        return String.valueOf(result) + "-" + String.valueOf(oldSdkType)
                + "-" + String.valueOf(failedSdkType) + "-" + String.valueOf(newSdkType);
    }

    /**
     * Synchronized so two callers cannot both pass the null check; a second call throws.
     */
    public static synchronized PaymentManager make(CocosInterface in) {
        if (mInstance != null) {
            throw new RuntimeException("PaymentManager.make() should only be called once");
        }
        mInstance = new PaymentManager(in);
        return mInstance;
    }

    /**
     * Reports originSdkType as the old value and the passed old type as the failed one. For
     * example, origin 256, old 2, new 7 and success give "1-256-2-7". It then stores newSdkType,
     * so the next report starts from this payment's choice.
     */
    private void postSdkSwitch(int oldSdkType, int newSdkType, boolean result) {
        int r = 0;
        if (result) {
            r = 1;
        }
        ((ValriZaApi) ccInc).doPostSDKSwitchResult(getSDKSwitchResult(originSdkType,
                oldSdkType, newSdkType, r));

        originSdkType = newSdkType;
    }

    /**
     * Copies every map entry into a new JSONObject as a string value.
     */
    private JSONObject convertToJson(Map<String, String> param) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : param.keySet()) {
            String val = param.get(key);
            json.put(key, val);
        }
        return json;
    }

    /**
     * Unlike dimissDialog(), this closes the dialog even when it is not showing and leaves the SMS
     * progress dialog alone.
     */
    public void dismssDialog() {
        if (payDialog != null) {
            payDialog.dismiss();
            payDialog = null;
        }
    }

    /**
     * execute send sms command
     */
    public void executeSendSms() {
        // Does nothing until exec() has set a plugin.
        if (ccInc.inTestMode()) {
            LogTag.debug("executeSendSms(): " + this.plugin);
        }

        if (this.plugin != null) {
            ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
            // Path of the custom theme archive inside this package's layout directory.
            String filePath = new FileUtil(ccInc.getActivity(),
                    Config.LAYOUT_DIR + ccInc.getActivity().getPackageName() + File.separator)
                    .getFile("customtheme.co").getPath();
            File file = new File(filePath);
            if (file.exists()) {
                // When the theme archive exists and passes its MD5 check, the SMS targets come
                // from its tiny item mapper for the current payCode and operator. A failed check
                // reports EXCEPTION to the plugin and sends nothing.
                if (Config.checkMd5(ccInc.getActivity(), file)) {
                    InputStream inputStream = null;
                    int len = 0;
                    try {
                        // Any read error is logged and leaves len at 0, so the code falls through
                        // to the plugin's own SMS data.
                        zipFile = new ZipFile(filePath);
                        ZipEntry zipEntry = zipFile.getEntry(Config.TINY_ITEM_MAPPER);
                        inputStream = zipFile.getInputStream(zipEntry);
                        list = new TinyItemMapping(inputStream).getPayInfo(payCode, ccInc.getOperator());
                        len = list.size();
                        inputStream.close();
                        zipFile.close();
                    } catch (Exception e) {
                        LogTag.error("get tiny item mapper file error.");
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e1) {
                            }
                        }
                    }
                    if (len > 0) {
                        String[] address = new String[len];
                        String[] body = new String[len];
                        // Builds index-aligned arrays, so address[i] receives body[i].
                        for (int i = 0; i < len; i++) {
                            address[i] = list.get(i).get("address");
                            body[i] = list.get(i).get("body");
                        }
                        if (mSmsUtil != null) {
                            mSmsUtil.executeSendSms(address, body);
                        }
                        return;
                    }
                } else {
                    LogTag.warn("theme file md5 error");
                    if (callbackContext != null) {
                        callbackContext.error("custom theme file md5 error");
                    }
                    if (this.plugin != null) {
                        this.plugin.setPayFail(PaymentResult.Status.EXCEPTION);
                    }
                    return;
                }
            }
            
            // Reached when there is no theme archive or when the archive yielded no entries.
            if (mSmsUtil != null) {
                if (this.plugin.isMulitSmsSend()) {
                    String dataBatch = this.plugin.createDataBatch();
                    // A non-empty data batch is passed along with the multi-SMS addresses and
                    // bodies; otherwise they are sent without one.
                    if (!TextUtils.isEmpty(dataBatch)) {
                        mSmsUtil.executeSendSms(this.plugin.getMulitSmsAddress(),
                                this.plugin.getMulitSmsBody(), dataBatch);
                    }
                    else {
                        mSmsUtil.executeSendSms(this.plugin.getMulitSmsAddress(),
                                this.plugin.getMulitSmsBody());
                    }
                } else {
                    // Single-SMS plugins are wrapped into one-element arrays for the same SmsUtil
                    // call.
                    String[] address = new String[] {this.plugin.getSmsAddress()};
                    String[] body = new String[] {this.plugin.getSmsBody()};
                    mSmsUtil.executeSendSms(address, body);
                }
            }
        }        
    }

	public boolean getActivateMonthly() {
		return monthly;
	}

	public long getBeginPaymentTime() {
		return beginPayment;
	}
	
	public boolean getCustomButtonCancelPressed() {
		return mIsButtonCancelPressed;
	}

	public boolean getCustomButtonOkPressed() {
		return mIsButtonOkPressed;
	}
	
	/**
	 * Returns null until a plugin has been chosen by exec().
	 */
	public String getCustomOrderId() {
		String customOrderId = null;
		if(this.plugin != null) {
            if (ccInc.inTestMode()) {
                LogTag.debug("custom order id: %s", this.plugin.getCustomOrderId());
            }
			customOrderId = this.plugin.getCustomOrderId();
		}
		return customOrderId;
	}

	public long getEndPaymentTime() {
		return endPayment;
	}

    /**
     * Reads the host's item mapper directly, so it works before any pay(). XML item nodes without
     * an itemCode, or without SDK info, are skipped. The list is empty when there is no mapper or
     * no nodes, and mapper exceptions propagate to the caller.
     */
    public List<PayItemInfo> getItemList() throws Exception {
        List<PayItemInfo> itemList = new ArrayList<PayItemInfo>();
        ItemMapping mapping = ccInc.getItemMapper();
        if (mapping != null) {
            NodeList nodes = mapping.getXMLItemObjects();
            if (nodes != null) {
                PayItemInfo item = null;
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element element = (Element) nodes.item(i);
                    String itemCode = mapping.getElementAttribute(element, "itemCode");
                    if (TextUtils.isEmpty(itemCode)) {
                        continue;
                    }
                    Map<String, String> info = mapping.getPaySdkItemInfo(itemCode);
                    if (info == null) {
                        continue;
                    }
                    item = new PayItemInfo(itemCode, info.get("itemName"),
                            info.get("itemPrice"), info.get("itemNumber"));
                    itemList.add(item);
                }
            }
        }
        return itemList;
    }

    public String getPayCode() {
		return this.payCode;
	}

	public PaymentResult getPayResult() {
		return this.paymentResult;
	}

	public SmsUtil getSmsUtil() {
        return mSmsUtil;
    }

	public String getThemeVersion() {
		return this.themeVersion;
	}

	public boolean isPayDone() {
		return this.payDone;
	}

    /**
     * Turns SmsUtil action codes into plugin outcomes: timeout, success, cancel, send error and
     * background error each close the dialogs first. A received SMS only closes them, and
     * PRE_SEND_SMS shows the progress dialog. The reason value is forwarded only with
     * RESULT_ERROR, as a string.
     */
    @Override
    public void onAction(int action, int reason) {
        if (ccInc.inTestMode()) {
            LogTag.debug("onAction(): actionCode=%d, resultCode=%d", action, reason);
        }
        switch (action) {
            case SmsUtil.SEND_SMS_TIME_OUT:
                dimissDialog();
                if (this.plugin != null) {
                    this.plugin.setPayFail(PaymentResult.Status.SEND_TIME_OUT);
                }

                break;
            case SmsUtil.RESULT_OK:
                dimissDialog();
                if (this.plugin != null) {
                    this.plugin.setPaySuccess();
                }

                break;
            case SmsUtil.RESULT_CANCELED:
                dimissDialog();
                if (this.plugin != null) {
                    this.plugin.setPayCancel();
                }

                break;
            case SmsUtil.RESULT_ERROR:
                dimissDialog();
                if (this.plugin != null) {
                    this.plugin.setPayFail(PaymentResult.Status.SEND_FAIL, String.valueOf(reason));
                }

                break;
            case SmsUtil.SEND_SMS_IN_BACKGROUND_ERROR:
                dimissDialog();
                if (this.plugin != null) {
                    this.plugin.setPayFail(PaymentResult.Status.EXCEPTION);
                }

                break;
            case SmsUtil.RECEIVE_SMS_ON_RECEIVED:
                dimissDialog();

                break;
            case SmsUtil.PRE_SEND_SMS:
                if (mSmsUtil != null) {
                    mSmsUtil.showProgressDialog();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Handles only event "0001". It passes the theme url and md5 to SkinManager and saves them
     * with the two confirmation flags under "two_confirmation_config". Any exception, such as a
     * missing events map, is logged and dropped.
     */
    @Override
    public void onEventSuccess(EventEntry entry) {
        if (ccInc.inTestMode()) {
            LogTag.debug("onEventSuccess(): " + entry);
        }
        
        try {
            if (entry.getEventId().equals("0001")) {
                String url = entry.getEvents().get("url");
                String md5 = entry.getEvents().get("md5");
                String needTwoConfirmationPay = entry.getEvents().get("needTwoConfirmationPay");
                String needTwoConfirmationBack = entry.getEvents().get("needTwoConfirmationBack");
                SkinManager.getInstance().getCustomTheme(ccInc, url, md5);

                // 保存计费二次确认配置
                Map<String, String> map = new HashMap<String, String>();
                map.put("url", url);
                map.put("md5", md5);
                map.put("two_confirmation_pay", needTwoConfirmationPay);
                map.put("two_confirmation_back", needTwoConfirmationBack);
                ccInc.saveSharedPreferences("two_confirmation_config", map);
            }
        } catch (Exception e) {
            LogTag.error("onEventSuccess error: ", e);
        }
    }

	/**
	 * Resets the button flags, stores the callback and payCode, looks up the item and runs
	 * execPayment(). When the host has no item mapper it returns without calling the callback. A
	 * failed or empty item lookup fails with NO_ITEM.
	 */
	public void pay(CocosInterface in, String payCode, PaymentCallback callback) {
        if (in.inTestMode()) {
            LogTag.debug("pay(): payCode=" + payCode);
        }
		this.payCallback = callback;
        this.payCode = payCode;

        // Created on every call, so callbackContext is non-null from the first pay() onward.
        callbackContext = new CocosCallbackCtx(callback);
        this.mIsButtonOkPressed = false;
        this.mIsButtonCancelPressed = false;
        this.mapper = in.getItemMapper();
        if (this.mapper != null) {
            Map<String, String> itemInfo = null;
            try {
                itemInfo = this.mapper.getPaySdkItemInfo(payCode);
            } catch (Exception e) { }

            if (itemInfo == null) {
                if (callbackContext != null) {
                    callbackContext.error("get item map is null");
                }

                callback.payFailed(new PaymentResult(in.getPaymentSdkType(),
                        PaymentResult.PAY_FAILED, PaymentResult.Status.NO_ITEM));
                return;
            }

            boolean result = execPayment(itemInfo, payCode, callback);
            // Reported even when execPayment() fails, using whatever sdkType it left, for example
            // 0x100 after a no-connection failure.
            postSdkSwitch(in.getPaymentSdkType(), sdkType, result);
        }
	}

    public void registerSmsReceiver() {
        if (mSmsUtil != null) {
            mSmsUtil.registerSmsReceiver();
        }
    }

	public void setActivateMonthly(boolean value) {
		this.monthly = value;
	}

	/**
	 * Marks a payment as started: it clears payDone and records the network time.
	 */
	public void setBeginPaymentTime() {
		this.payDone = false;
		this.beginPayment = ccInc.getNetworkTS();
	}

	public void setCustomButtonCancelPressed(boolean value) {
		this.mIsButtonCancelPressed = value;
	}

	public void setCustomButtonOkPressed(boolean value) {
		this.mIsButtonOkPressed = value;
	}

	/**
	 * Marks the payment finished, posts the log at once and deletes the lock file created in
	 * execPayment().
	 */
	public void setEndPaymentTime() {
    	this.payDone = true;
    	this.endPayment = ccInc.getNetworkTS();
        // 立即提交一次日志
        ccInc.postLog();
        File cacheDir = FileUtil.getCacheDir(ccInc.getActivity());
        File f = new File(cacheDir, ".lock");
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * A null result is ignored and does not set the end time. Every non-null result is stored and
     * ends with setEndPaymentTime(), including result codes that no case handles and that are not
     * forwarded.
     */
    public void setPayResult(PaymentResult r) {
        if (r == null) {
            return;
        }

        this.paymentResult = r;
        int result = r.getPayResult();
        String reason = r.getReason();
        switch (result) {
        case PaymentResult.PAY_SUCCESS:
            // A success with a null reason is given "" before reaching the callback.
            r.setReason(TextUtils.isEmpty(reason) ? "" : reason);
            this.payCallback.paySuccess(r);
            break;
        case PaymentResult.PAY_CANCELED:
            this.payCallback.payCanceled(r);
            break;
        case PaymentResult.PAY_FAILED:
            // A failure with no reason is turned into a cancellation: the result code is rewritten
            // to PAY_CANCELED and sent to payCanceled().
            if (!TextUtils.isEmpty(reason)) {
                r.setReason(TextUtils.isEmpty(reason) ? "" : reason);
                this.payCallback.payFailed(r);
            } else {
                r.setPayResult(PaymentResult.PAY_CANCELED);
                this.payCallback.payCanceled(r);
            }
            break;
        default:
            break;
        }
        setEndPaymentTime();
    }

    public void setThemeVersion(String value) {
		this.themeVersion = value;
	}

    /**
     * Creates a new dialog only when none exists or the current one is not showing, so repeated
     * calls do not stack dialogs. The window gets a transparent background and full-screen layout.
     */
    public void showDialog(CocosPlugin plugin, Map<String, String> map) {
        if (payDialog == null 
                || !payDialog.isShowing()) {
            payDialog = CustomPaymentDialog.newInstance(plugin, map, this);
            Drawable backgroundDrawable = new ColorDrawable(Color.TRANSPARENT);
            Window window = payDialog.getWindow();
            window.setBackgroundDrawable(backgroundDrawable);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            payDialog.show();
        }
    }

    /**
     * Counterpart of registerSmsReceiver(), passed through to SmsUtil.
     */
    public void unregisterSmsReceiver() {
        if (mSmsUtil != null) {
            mSmsUtil.unregisterSmsReceiver();
        }
    }
}
