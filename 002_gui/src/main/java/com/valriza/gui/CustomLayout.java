/*
 * Base layout model whose getView hands itself to SkinManager and returns no view; subclasses
 * override getView.
 */
package com.valriza.gui;

import android.view.View;

public class CustomLayout extends PaymentLayoutModel {
	private static final String THEME_VERSION = "1";
	
	public View getView() {
		SkinManager.getInstance().setmLayoutModel(this);
		return null;
	}
	
	public String getThemeVersion() {
		return THEME_VERSION;
	}
}
