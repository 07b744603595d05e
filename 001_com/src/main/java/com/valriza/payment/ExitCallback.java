package com.valriza.payment;

/**
 * What the game hands to ValriZaApi's exit: the player confirmed or cancelled leaving.
 */
public interface ExitCallback {
	void onConfirm();

	void onCancel();
}
