package com.valriza;

/**
 * What the game hands to ValriZaApi's init: the SDK calls it back when the game is to exit.
 */
public interface ValriZaCallback {
	void onExit();
}
