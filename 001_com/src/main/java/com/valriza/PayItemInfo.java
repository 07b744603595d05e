/*
 * Mutable holder for one purchasable item: pay code, name, price and count. All four are kept as
 * plain strings with no parsing or validation, so any text is accepted.
 */
package com.valriza;

public class PayItemInfo {

    private String mPayCode;
    private String mItemName;
    private String mItemPrice;
    private String mItemCount;

    /**
     * Leaves every field null; callers fill them in through the setters.
     */
    public PayItemInfo() {
        this(null, null, null, null);
    }

    public PayItemInfo(String code, String name, String price, String count) {
        mPayCode = code;
        mItemName = name;
        mItemPrice = price;
        mItemCount = count;
    }

    public String getItemCount() {
        return mItemCount;
    }

    public String getItemName() {
        return mItemName;
    }

    public String getItemPrice() {
        return mItemPrice;
    }

    public String getPayCode() {
        return mPayCode;
    }

    public void setItemCount(String count) {
        mItemCount = count;
    }

    public void setItemName(String name) {
        mItemName = name;
    }

    public void setItemPrice(String price) {
        mItemPrice = price;
    }

    public void setPayCode(String code) {
        mPayCode = code;
    }

    /**
     * Null fields print as "null" through string concatenation, e.g. "payCode: A1, name: null,
     * price: 6, count: 1".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("payCode: " + mPayCode).append(", name: " + mItemName)
                            .append(", price: " + mItemPrice)
                            .append(", count: " + mItemCount);
        return builder.toString();
    }

}
