/*
 * Fills its parent and centres each child given to addView(View) at the child's own wrap size.
 */
package com.valriza.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Full-screen holder that keeps a skin's view centred.
 */
public class DialogCenterLayout extends FrameLayout {
	public DialogCenterLayout(Context context) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setForegroundGravity(Gravity.CENTER);
	}

	@Override
	public void addView(android.view.View child) {
		// A null view, e.g. from a PaymentLayoutEntry with no model, is skipped rather than added.
		if (child == null) {
			return;
		}
		super.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
