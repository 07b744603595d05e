/*
 * Builds a fixed-size confirmation panel in code: a title row with an operator icon and caption, a
 * divider, a prompt asking whether to go without paying, and a row with a confirm button and a
 * back button. createView() is the hook that PaymentLayout.createView(Context) calls after it has
 * stored the Activity context and telephony helper, so every dp2px, asset and operator lookup here
 * depends on that call order. The buttons get view ids so the host of the panel can look them up
 * and attach click handling; this class attaches none.
 */
package com.valriza.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ConfirmLayout extends PaymentLayout {

	ConfirmLayout(Context context) {
		super(context);
	}

	@Override
	public View createView() {

		LinearLayout dialogCenter = new LinearLayout(mContext);
		// The outer panel is 300 by 240 dp. The children below take 50 + 1 + 90 + 40 = 181 dp, so
		// the rest stays empty at the bottom. dp2px rounds to pixels; at a density of 2.0 this
		// becomes 600 by 480 px.
		dialogCenter.setLayoutParams(new LinearLayout.LayoutParams(dp2px(300),dp2px(240)));
		dialogCenter.setGravity(Gravity.CENTER_HORIZONTAL);
		dialogCenter.setBackgroundDrawable(getDrawableFromAssets("paylayout/res/background.9.png"));
		dialogCenter.setOrientation(LinearLayout.VERTICAL);

		LinearLayout titleLinearLayout = new LinearLayout(mContext);
		titleLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp2px(50)));
		titleLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLinearLayout.setGravity(Gravity.CENTER);
		dialogCenter.addView(titleLinearLayout);

		ImageView ivIcon = new ImageView(mContext);
		ivIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		// The result must be non-null, since equals is called on it directly. A code that matches
		// none of the branches leaves the ImageView without a bitmap, so the title row shows only
		// its text.
		String simOperator = getSimOperator();
		if(simOperator.equals("46000")||simOperator.equals("46002")||simOperator.equals("46007")){
			ivIcon.setImageBitmap(getBitmapFromAssets("paylayout/res/mobile_icon.png"));
		} else if (simOperator.equals("46001")) {
			ivIcon.setImageBitmap(getBitmapFromAssets("paylayout/res/unicom_icon.png"));
		} else if (simOperator.equals("46003")) {
			ivIcon.setImageBitmap(getBitmapFromAssets("paylayout/res/telecom_icon.png"));
		}
		titleLinearLayout.addView(ivIcon);
		TextView tvTitle = new TextView(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		tvTitle.setLayoutParams(layoutParams);
		tvTitle.setTextColor(Color.parseColor("#46b200"));
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		tvTitle.setText("话费支付中心");
		titleLinearLayout.addView(tvTitle);

		View lineOne = new View(mContext);
		lineOne.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp2px(1)));
		lineOne.setBackgroundColor(Color.parseColor("#b2b2b2"));
		dialogCenter.addView(lineOne);

		LinearLayout confirmArea = new LinearLayout(mContext);
		LinearLayout.LayoutParams confirmAreaLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp2px(90));
		// The 13 dp side margins keep the wrapped prompt text away from the panel edges.
		confirmAreaLayoutParams.setMargins(dp2px(13), 0, dp2px(13), 0);
		confirmArea.setLayoutParams(confirmAreaLayoutParams);
		confirmArea.setOrientation(LinearLayout.VERTICAL);
		dialogCenter.addView(confirmArea);
		
		TextView textview = new TextView(mContext);
		// MATCH_PARENT fills the 90 dp area, so CENTER_VERTICAL centres the prompt within it.
		textview.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		textview.setGravity(Gravity.CENTER_VERTICAL);
		textview.setTextColor(Color.parseColor("#888888"));
		textview.setText("若不进行支付，您将无法获得更多应用体验，是否确认？");
		textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		confirmArea.addView(textview);

		LinearLayout buttonArea = new LinearLayout(mContext);
		buttonArea.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dp2px(40)));
		buttonArea.setOrientation(LinearLayout.HORIZONTAL);
		dialogCenter.addView(buttonArea);

		Button btnPayOk = new Button(mContext);
		// A host passes ids 1 (confirm) and 0 (back) to findViewById to reach these buttons.
		btnPayOk.setId(1);
		// Both buttons have zero width and weight 1, so they split the row evenly. Margins of 10/5
		// and 5/10 dp give 10 dp at each outer edge and a 10 dp gap between the buttons.
		LinearLayout.LayoutParams btnPayOkLp = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
		btnPayOkLp.weight = 1;
		btnPayOkLp.gravity = Gravity.CENTER;
		btnPayOkLp.setMargins(dp2px(10), 0, dp2px(5), 0);
		btnPayOk.setLayoutParams(btnPayOkLp);
		btnPayOk.setBackgroundDrawable(getDrawableFromAssets("paylayout/res/button_ok.9.png"));
		btnPayOk.setTextColor(Color.parseColor("#ffffff"));
		btnPayOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		btnPayOk.setText("确认");
		buttonArea.addView(btnPayOk);

		Button btnPayCancel = new Button(mContext);
		btnPayCancel.setId(0);
		LinearLayout.LayoutParams btnPayCancelLp = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
		btnPayCancelLp.weight = 1;
		btnPayCancelLp.gravity = Gravity.CENTER;
		btnPayCancelLp.setMargins(dp2px(5), 0, dp2px(10), 0);
		btnPayCancel.setLayoutParams(btnPayCancelLp);
		btnPayCancel.setBackgroundDrawable(getDrawableFromAssets("paylayout/res/button_cancel.9.png"));
		btnPayCancel.setTextColor(Color.parseColor("#ffffff"));
		btnPayCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		btnPayCancel.setText("返回");
		buttonArea.addView(btnPayCancel);

		return dialogCenter;
	}
}
