package com.valriza.util;

/**
 * What SmsUtil reports: action is one of its codes (RESULT_OK, RESULT_ERROR, SEND_SMS_TIME_OUT,
 * ...), reason the device's result code or -1.
 */
public interface SmsCallback {
	void onAction(int action, int reason);
}
