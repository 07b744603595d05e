/*
 * Builds its view from SkinManager's pay skin, passing itself as the layout model.
 */
package com.valriza.gui;

import android.view.View;

public class CustomPaymentLayout extends CustomLayout {

	@Override
	public View getView() {
		return SkinManager.getInstance().getPaySkin().getSkin(this);
	}

}
