/*
 * Holds the outcome of one payment attempt: the result code, a non-positive error code derived
 * from Status, an optional reason, the SDK type and the item details. The constructor takes the
 * current payCode from PaymentManager and loads that item's info from the item mapper, so
 * PaymentManager.make() must already have run. The item getters return null when the lookup
 * produced no map.
 */
package com.valriza.payment;

import com.valriza.ValriZaApi;
import com.valriza.ItemMapping;

import java.util.HashMap;
import java.util.Map;

public class PaymentResult {
    /**
     * Result codes that PaymentManager.setPayResult() switches on.
     */
    public final static int PAY_SUCCESS  = 0;
    public final static int PAY_FAILED   = 1;
    public final static int PAY_CANCELED = 2;

    /**
     * Eleven messages in the same order as the eleven Status values, so the message for a result
     * is at index -getErrorCode().
     */
    public static String[]  StatusMessages = {
            "No result", "无网络连接", "无SIM卡", "无道具配置项", "道具解析错误",
            "短信发送失败", "短信发送超时", "无支付SDK", "支付SDK初始化错误", "无效操作", "数据异常" };

    /**
     * Starts as an empty map; a mapper lookup that returns null leaves it null, which the getters
     * check.
     */
    private Map<String, String>    itemMap;
    /**
     * Copied from PaymentManager when the result is built, so it names the item of the pay() call
     * in progress at that time.
     */
    private final String                payCode;
    private int                         result;
    private final int                   errCode;
    private String                      reason;
    private int                         monthly;

    private int                         sdkType = 0x100;
    private final PaymentManager        paymentMgr;

    public enum Status {
        NO_RESULT, NO_CONNECTIVITY, NO_SIM, NO_ITEM, ITEM_INVALID,
        SEND_FAIL, SEND_TIME_OUT, NO_SDK_CLASS, SDK_INIT_ERROR, INVALID_ACTION, EXCEPTION
    }

    public PaymentResult(int sdkType, int result, Status status) {
        this(sdkType, result, status, null);
    }

    public PaymentResult(int sdkType, int result, Status status, String reason) {
        this.itemMap = new HashMap<String, String>();
        this.sdkType = sdkType;
        this.result = result;
        // The ordinal is negated: NO_ITEM, ordinal 3, gives -3, and NO_RESULT gives 0.
        this.errCode = status.ordinal() * -1;
        this.reason = reason;
        this.paymentMgr = PaymentManager.getInstance();
        this.payCode = paymentMgr.getPayCode();
        // Any lookup failure, including a null mapper, is swallowed and leaves the empty map in
        // place.
        ItemMapping mapper = ValriZaApi.getInstance().getItemMapper();
        try {
            this.itemMap = mapper.getPaySdkItemInfo(this.payCode);
        } catch (Exception e) { }
    }

    public int getErrorCode() {
        return this.errCode;
    }

    public String getItemName() {
        return this.itemMap == null ? null : this.itemMap.get("itemName");
    }

    public String getItemNumber() {
        return this.itemMap == null ? null : this.itemMap.get("itemNumber");
    }

    public String getItemPrice() {
        return this.itemMap == null ? null : this.itemMap.get("itemPrice");
    }

    /**
     * Stays 0 unless setMonthly() is called.
     */
    public int getMonthly() {
        return this.monthly;
    }

    public String getPayCode() {
        return this.payCode;
    }

    public int getPayResult() {
        return this.result;
    }

    public String getReason() {
        return this.reason;
    }

    public int getSdkType() {
        return this.sdkType;
    }

    void setMonthly(int monthly) {
        this.monthly = monthly;
    }

    /**
     * Package-private; PaymentManager uses it to rewrite a reasonless failure as a cancellation.
     */
    void setPayResult(int r) {
        this.result = r;
    }

    void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "PayCode: " + this.payCode;
    }
}
