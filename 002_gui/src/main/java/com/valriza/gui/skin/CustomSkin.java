/*
 * Assembles a payment dialog view. getSkin first calls initSkin, which stores the layout model and
 * its context and computes width and height. It then stacks a title bar, the subclass content, a
 * button row and, when showPhone is true, a hotline row into a fixed-size vertical LinearLayout.
 * Finally it wraps that root in a RelativeLayout that lays an app icon and name over the title
 * bar. Subclasses must provide getContent and the button-id getters, and may override initSize,
 * fetchButton and showPhone. Every builder reads the public fields set in initSkin, and the
 * orientation checks cast mCtx to Activity, so the model's context must be an Activity or a
 * ClassCastException follows.
 */
package com.valriza.gui.skin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valriza.LogTag;
import com.valriza.gui.ICustomSkin;
import com.valriza.gui.PaymentLayoutModel;
import com.valriza.util.CommonUtils;
import com.valriza.util.MemoryCache;

public abstract class CustomSkin implements ICustomSkin {
	/**
	 * The RIGHT_OF rule on the app name refers to this id, so it only has to differ from the ids
	 * of icon_container's other children.
	 */
	private static final int UNIT_ICON_ID = 10002; // any id

	/**
	 * These fields are rewritten on every getSkin call, so using one skin instance for a second
	 * layout replaces the first one's context, model and size.
	 */
	public Context mCtx;
	public int width;
	public int height;
	public MemoryCache cache;
	public PaymentLayoutModel mLayoutModel;

	@Override
	public View getSkin(PaymentLayoutModel layoutModel) {
		// initSkin has to run first: getRootView reads width and height, and every builder reads
		// mCtx and mLayoutModel.
		initSkin(layoutModel);

		LinearLayout rootView = getRootView();
		// The call order fixes the vertical stacking inside the root: title bar, content, buttons,
		// then the optional hotline row.
		fetchTitleBar(rootView);
		fetchContent(rootView);
		fetchButton(rootView);
		if (showPhone()) {
			fetchPhone(rootView);
		}

		return getWrapperView(rootView);
	}

	public void initSkin(PaymentLayoutModel layoutModel) {
		mCtx = layoutModel.mContext;
		mLayoutModel = layoutModel;
		initSize();
	}

	public void initSize() {
		// Default size is 300x220dp in portrait and 360x220dp in landscape. CustomConfirmSkin and
		// CustomPayConfirmSkin override this with a 200dp height.
		if (CommonUtils.getScreenOrient((Activity) mCtx) == Configuration.ORIENTATION_PORTRAIT) {
			width = mLayoutModel.dp2px(300);
			height = mLayoutModel.dp2px(220);
		} else {
			width = mLayoutModel.dp2px(360);
			height = mLayoutModel.dp2px(220);
		}
	}

	private LinearLayout getRootView() {
		LinearLayout rootView = new LinearLayout(mCtx);
		// RelativeLayout params are used because getWrapperView places this root inside a
		// RelativeLayout. The size is exactly the width and height from initSize.
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		rootView.setBackgroundDrawable(mLayoutModel.getDrawable("background.9.png"));
		rootView.setOrientation(LinearLayout.VERTICAL);
		return rootView;
	}

	private void fetchTitleBar(LinearLayout rootView) {
		RelativeLayout titleBar = new RelativeLayout(mCtx);
		LinearLayout.LayoutParams param_titleBar = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, mLayoutModel.dp2px(40));
		// Half-dp side margins inset the title background slightly from the root's edges.
		param_titleBar.setMargins(mLayoutModel.dp2px(0.5f), 0, mLayoutModel.dp2px(0.5f), 0);
		titleBar.setLayoutParams(param_titleBar);
		titleBar.setBackgroundDrawable(mLayoutModel.getDrawable("custom_title.9.png"));

		rootView.addView(titleBar);
	}

	private void fetchContent(LinearLayout rootView) {
		rootView.addView(getContent());
	}

	public abstract View getContent();

	/**
	 * Each id must equal the one fetchButton assigns to the matching button. The base row uses 3
	 * for OK and 4 for cancel, and CustomPaySkin returns exactly these.
	 */
	public abstract int getOKBtnId();
	public abstract int getCancelBtnId();

	public void fetchButton(LinearLayout v) {
		LinearLayout btn_content = new LinearLayout(mCtx);

		LinearLayout.LayoutParams param_btn_content = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		btn_content.setLayoutParams(param_btn_content);
		btn_content.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout btn_pay_content = new LinearLayout(mCtx);
		LinearLayout.LayoutParams param_btn_pay_content = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btn_pay_content.setLayoutParams(param_btn_pay_content);
		btn_pay_content.setOrientation(LinearLayout.HORIZONTAL);

		Button btn_cancel = new Button(mCtx);
		// Portrait buttons are 120x35dp and landscape 140x40dp. Only OK gets a 10dp left margin,
		// so the portrait row is 250dp wide inside the 300dp root.
		btn_cancel.setId(4);
		if (CommonUtils.getScreenOrient((Activity) mCtx) == Configuration.ORIENTATION_PORTRAIT) {
			btn_cancel.setLayoutParams(new LinearLayout.LayoutParams(
					mLayoutModel.dp2px(120), mLayoutModel.dp2px(35)));
		} else {
			btn_cancel.setLayoutParams(new LinearLayout.LayoutParams(
					mLayoutModel.dp2px(140), mLayoutModel.dp2px(40)));
		}
		
		btn_cancel.setBackgroundDrawable(mLayoutModel.getDrawable("cancel.png"));
		Button btn_ok = new Button(mCtx);
		btn_ok.setId(3);
		if (CommonUtils.getScreenOrient((Activity) mCtx) == Configuration.ORIENTATION_PORTRAIT) {
			LinearLayout.LayoutParams param_btn_ok = new LinearLayout.LayoutParams(
					mLayoutModel.dp2px(120), mLayoutModel.dp2px(35));
			param_btn_ok.setMargins(mLayoutModel.dp2px(10), 0, 0, 0);
			btn_ok.setLayoutParams(param_btn_ok);
		} else {
			LinearLayout.LayoutParams param_btn_ok = new LinearLayout.LayoutParams(
					mLayoutModel.dp2px(140), mLayoutModel.dp2px(40));
			param_btn_ok.setMargins(mLayoutModel.dp2px(10), 0, 0, 0);
			btn_ok.setLayoutParams(param_btn_ok);
		}

		btn_ok.setBackgroundDrawable(mLayoutModel.getDrawable("ok.png"));
		
		// Adding cancel first places it to the left of OK.
		btn_pay_content.addView(btn_cancel);
		btn_pay_content.addView(btn_ok);

		btn_content.addView(btn_pay_content);

		v.addView(btn_content);
	}

	public void fetchPhone(LinearLayout v) {
		LinearLayout phone_content = new LinearLayout(mCtx);
		LinearLayout.LayoutParams params_phone_content = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		phone_content.setOrientation(LinearLayout.HORIZONTAL);
		phone_content.setLayoutParams(params_phone_content);
		phone_content.setGravity(Gravity.CENTER_HORIZONTAL);

		TextView phone_label = new TextView(mCtx);
		LinearLayout.LayoutParams param_phone_label = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_phone_label.gravity = Gravity.CENTER;
		phone_label.setLayoutParams(param_phone_label);
		phone_label.setTextColor(Color.parseColor("#12658b"));
		phone_label.setText("客服电话：");
		// The label size differs slightly by orientation, 10.5dp versus 10.8dp, while the number
		// stays at 15dp.
		if (CommonUtils.getScreenOrient((Activity) mCtx) == Configuration.ORIENTATION_PORTRAIT) {
			phone_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.5f);
		} else {
			phone_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.8f);
		}
		TextView phone = new TextView(mCtx);
		phone.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		phone.setGravity(Gravity.CENTER_HORIZONTAL);
		phone.setTextColor(Color.parseColor("#1a94c9"));
		// The number shown is a fixed string, not read from the layout model's params.
		phone.setText("4000000000");
		phone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

		phone_content.addView(phone_label);
		phone_content.addView(phone);

		v.addView(phone_content);
	}

	/**
	 * Defaults to true. CustomConfirmSkin and CustomPayConfirmSkin return false to drop the
	 * hotline row.
	 */
	public boolean showPhone() {
		return true;
	}

	private Drawable getAppIcon() {
		Drawable appIcon = null;
		try {
			PackageManager pManager = mCtx.getPackageManager();
			// Any exception during the lookup or icon load is caught and logged, and null is
			// returned, which getWrapperView treats as "no icon".
			appIcon = pManager.getApplicationInfo(
					mCtx.getPackageName(), 0).loadIcon(pManager);
		} catch (Exception e) {
			LogTag.error("not found app icon");
		}
		
		return appIcon;
	}
	
	private View getWrapperView(View content) {
		RelativeLayout suspended = new RelativeLayout(mCtx);
		suspended.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Centering places the fixed-size root in the middle of the wrapper.
		suspended.setGravity(Gravity.CENTER);

		RelativeLayout icon_container = new RelativeLayout(mCtx);
		RelativeLayout.LayoutParams params_icon_container = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, mLayoutModel.dp2px(40));
		// Top-aligned and 40dp tall, the container covers the same band as the title bar, and
		// horizontal centering puts the icon and name in its middle.
		params_icon_container.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params_icon_container.addRule(RelativeLayout.CENTER_HORIZONTAL);
		icon_container.setLayoutParams(params_icon_container);

		ImageView app_icon = new ImageView(mCtx);
		RelativeLayout.LayoutParams params_app_icon = new RelativeLayout.LayoutParams(
				mLayoutModel.dp2px(30), mLayoutModel.dp2px(30));
		params_app_icon.addRule(RelativeLayout.CENTER_VERTICAL);
		app_icon.setLayoutParams(params_app_icon);
		app_icon.setId(UNIT_ICON_ID);
		Drawable appIcon = getAppIcon();
		// With no icon the 30x30dp ImageView stays empty but still occupies space, so the name
		// keeps its position.
		if (appIcon != null) {
			app_icon.setBackgroundDrawable(appIcon);
		}

		TextView app_name = new TextView(mCtx);
		RelativeLayout.LayoutParams params_app_name = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_app_name.addRule(RelativeLayout.RIGHT_OF, UNIT_ICON_ID);
		params_app_name.addRule(RelativeLayout.CENTER_VERTICAL);
		params_app_name.leftMargin = mLayoutModel.dp2px(12);

		app_name.setLayoutParams(params_app_name);
		// The name text comes from the model's params under the key "contentName".
		app_name.setText(mLayoutModel.params.get("contentName"));
		app_name.setShadowLayer(1, 0, 3, Color.BLACK);
		app_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		app_name.setTextColor(Color.WHITE);

		icon_container.addView(app_icon);
		icon_container.addView(app_name);

		// The root is added before icon_container, so the icon row is drawn on top of the title
		// bar.
		suspended.addView(content);
		suspended.addView(icon_container);

		return suspended;
	}
}
