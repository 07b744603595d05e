package com.welviza.ccplaysdkv2;

/**
 * The panel's switches, set by the game before it starts CCPActivity: "1" shows a tab (or red
 * dot), "0" hides it.
 */
public class SdkConfig {
    /** Tab ids as CCPActivity.hideTabById takes them. */
    public static final int TAB_ANNOUNCEMENT = 1;
    public static final int TAB_GIFTBAG = 2;
    public static final int TAB_STRATEGY = 3;
    public static final int TAB_CUSTOMER_SERVICE = 4;
    public static final int TAB_INTEGRAL = 5;
    public static final int TAB_CROSS_PROMOTION = 6;

    /** Sent to a tab fragment's handler when its tab is selected. */
    public static final int MSG_TAB_SELECTED = 0x11;

    public static String announcementSwitch = "1";
    public static String giftbagSwitch = "1";
    public static String strategySwitch = "1";
    public static String customerServiceSwitch = "1";
    public static String integralSwitch = "1";
    public static String crossPromotionSwitch = "1";

    public static String announcementRedDot = "0";
    public static String giftbagRedDot = "0";
    public static String integralRedDot = "0";
}
