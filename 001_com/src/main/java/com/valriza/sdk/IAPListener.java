/*
 * Receives purchase-library callbacks and passes their outcomes to an MmSdk plugin. Billing
 * results become pay success, cancel or failure. Init results set the inited flag, report the init
 * action and mark the plugin done. Query and unsubscribe results are only logged. The constructor
 * casts the given plugin to MmSdk, so any other CocosPlugin throws ClassCastException at
 * construction.
 */
package com.valriza.sdk;

import com.valriza.Config;
import com.valriza.LogTag;
import com.valriza.framework.CocosPlugin;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class IAPListener implements OnPurchaseListener {
    private MmSdk sdk = null;

    public IAPListener(CocosPlugin plugin) {
        this.sdk = (MmSdk) plugin;
    }

    @Override
    public void onAfterApply() {
    }

    @Override
    public void onAfterDownload() {
    }

    @Override
    public void onBeforeApply() {
    }

    @Override
    public void onBeforeDownload() {
    }

    @Override
    public void onBillingFinish(int code, HashMap info) {
        LogTag.debug("billing finish, status code = " + code);
        String result = "订购结果：订购成功";
        switch (code) {
            case 102:
            case 104:
            case 1001:
                if (info != null) {
                    String lefDay = (String) info.get("LeftDay");
                    // LeftDay replaces the base text, and the later fields are appended to
                    // whatever precedes them.
                    if (lefDay != null && lefDay.trim().length() != 0)
                        result = "订购结果：订购成功,LeftDay:" + lefDay;
                    String orderID = (String) info.get("OrderId");
                    if (orderID != null && orderID.trim().length() != 0)
                        result = result + ",OrderID: " + orderID;
                    String paycode = (String) info.get("Paycode");
                    if (paycode != null && paycode.trim().length() != 0)
                        result = result + ",Paycode:" + paycode;
                    String tradeID = (String) info.get("TradeID");
                    if (tradeID != null && tradeID.trim().length() != 0)
                        result = result + ",tradeID:" + tradeID;
                    String ordertype = (String) info.get("OrderType");
                    if (ordertype != null && ordertype.trim().length() != 0)
                        result = result + ",OrderType:" + ordertype;
                } else {
                    result = "订购结果：订购成功";
                }
                sdk.setPaySuccess(result);
                break;
            case 401:
                sdk.setPayCancel();
                break;
            default:
                result = Purchase.getReason(code);
                sdk.setPayFail(result);
        }
        LogTag.debug("onBillingFinish: " + result);
    }

    @Override
    public void onInitFinish(int code) {
        LogTag.debug("Init finish, status code = " + code);
        // Only 100 counts as success; isDone is set after either outcome, so completion is
        // signalled whether init worked or not.
        if (code == 100) {
            sdk.setInited(true);
            sdk.setActionSuccess(Config.ACTION_INIT_SDK);
        } else {
            sdk.setInited(false);
            sdk.setActionFail(Config.ACTION_INIT_SDK);
        }
        sdk.isDone = true;
    }

    @Override
    public void onQueryFinish(int code, HashMap info) {
        LogTag.debug("license finish, status code = " + code);
        String result = "查询成功,该商品已购买";
        // Only code 101 means the item is owned. The result text is built for the log only and
        // never reaches the plugin.
        if (code != 101) {
            result = "查询结果：" + Purchase.getReason(code);
        } else {
            String lefDay = (String) info.get("LeftDay");
            if (lefDay != null && lefDay.trim().length() != 0)
                result = "查询成功,该商品已购买,LeftDay:" + lefDay;
            String orderID = (String) info.get("OrderId");
            if (orderID != null && orderID.trim().length() != 0)
                result = result + ",OrderID:" + orderID;
            String paycode = (String) info.get("Paycode");
            if (paycode != null && paycode.trim().length() != 0)
                result = result + ",Paycode:" + paycode;
        }
        LogTag.debug("onQueryFinish: " + result);
    }

    @Override
    public void onUnsubscribeFinish(int code) {
        // Only logged; unsubscribe results are not reported to the plugin.
        String result = "退订结果：" + Purchase.getReason(code);
        LogTag.debug("onUnsubscribeFinish: " + result);
    }

}
