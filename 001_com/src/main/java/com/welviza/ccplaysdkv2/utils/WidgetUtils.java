package com.welviza.ccplaysdkv2.utils;

import android.content.Context;
import android.content.res.Resources;

public class WidgetUtils {
    /**
     * The resource entry name of a view id ("ccp_giftbag"), or "" for an id with no name.
     */
    public static String getWidgetName(Context context, int id) {
        try {
            return context.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }
}
