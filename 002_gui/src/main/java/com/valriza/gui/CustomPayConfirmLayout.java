/*
 * Builds its view from SkinManager's pay-confirm skin, passing itself as the layout model.
 */
package com.valriza.gui;

import android.view.View;

public class CustomPayConfirmLayout extends CustomLayout {
	@Override
	public View getView() {
		return SkinManager.getInstance().getPayConfirmSkin().getSkin(this);
	}

}
