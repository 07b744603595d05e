/*
 * Base for payment panels built in code inside a FrameLayout. createView(Context) checks for an
 * Activity, stores it and a telephony helper, then adds the subclass view, so helpers that need
 * mContext or mTelephonyInfo work only from that point on. It also offers asset loaders that
 * return null on failure and unit conversions rounded to whole pixels.
 */
package com.valriza.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.valriza.LogTag;
import com.valriza.TelephonyInfo;

import java.io.IOException;
import java.io.InputStream;

public abstract class PaymentLayout extends FrameLayout {

	public abstract View createView();

	public Context mContext;//要求布局必须是Activity的子类，请慎用Application的Context
	private TelephonyInfo mTelephonyInfo;

	public PaymentLayout(Context context) {
		super(context);
	}

	public void createView(Context context) {
		if (!Activity.class.isInstance(context)) {
			throw new RuntimeException("Your context must implement Activity to work");
		}

		mContext = context;
		// This is set before the subclass view is built, because subclasses call getSimOperator
		// while building.
		mTelephonyInfo=new TelephonyInfo(mContext);

		addView(createView());
	}

	public Bitmap getBitmapFromAssets(String fileName) {
		Bitmap image = null;
		// Loading goes through the view's own resources rather than mContext, so it works even
		// before createView(Context) has run.
		Resources res = getResources();
		AssetManager am = res.getAssets();
		InputStream is = null;
		try {
			is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			LogTag.error("getImageFromAssetsFile() error: " + e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogTag.error("getImageFromAssetsFile() error: " + e);
				}
			}
		}
		// Returns null when the file is missing or cannot be read; the stream is closed in either
		// case.
		return image;
	}

	public Drawable getDrawableFromAssets(String fileName) {
		Drawable drawable = null;
		Resources res = getResources();
		AssetManager am = res.getAssets();
		InputStream is = null;
		try {
			is = am.open(fileName);
			drawable = Drawable.createFromStream(is, null);
		} catch (IOException e) {
			LogTag.error("getImageFromAssetsFile() error: " + e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogTag.error("getImageFromAssetsFile() error: " + e);
				}
			}
		}
		return drawable;
	}

	public int dp2px(float dpValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 13 dp at density 1.5 is 19.5 +
		// 0.5 = 20 px.
		return (int) (dpValue * scale + 0.5f);
	}

	public int px2dp(float pxValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public int sp2px(float spValue) {
		final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	public int px2sp(float pxValue) {
		final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}
	/**
	 * 获取手机卡的运营商
	 */
	public String getSimOperator() {
		return mTelephonyInfo.getSimOperator();
	}
}
