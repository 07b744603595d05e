/*
 * Builds its view from SkinManager's confirm skin, passing itself as the layout model.
 */
package com.valriza.gui;

import android.view.View;

public class CustomConfirmLayout extends CustomLayout {

	@Override
	public View getView() {
		return SkinManager.getInstance().getConfirmSkin().getSkin(this);
	}
}
