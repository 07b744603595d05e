package com.valriza.gui;

import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * One dialog's layout: the model SkinManager gives for the class name, with the dialog's params.
 */
public class PaymentLayoutEntry {
	private final PaymentLayoutModel mModel;

	public PaymentLayoutEntry(String className, Map<String, String> params) {
		mModel = SkinManager.getInstance().getLayout(className);
		if (mModel != null) {
			mModel.setParams(params);
		}
	}

	public View createView(Context context) {
		return mModel == null ? null : mModel.createView(context);
	}

	public String getThemeVersion() {
		return mModel == null ? null : mModel.getThemeVersion();
	}
}
