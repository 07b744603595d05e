package com.valriza.gui;

import android.view.View;

/**
 * A dialog skin: builds the view for a layout model.
 */
public interface ICustomSkin {
	View getSkin(PaymentLayoutModel layoutModel);
}
