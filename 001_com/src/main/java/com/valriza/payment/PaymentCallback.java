package com.valriza.payment;

/**
 * What the game hands to ValriZaApi's pay: told once how the payment ended.
 */
public interface PaymentCallback {
	void paySuccess(PaymentResult result);

	void payFailed(PaymentResult result);

	void payCanceled(PaymentResult result);
}
