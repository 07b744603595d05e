/*
 * Confirmation dialog skin that keeps CustomSkin's build sequence of title bar, content, buttons
 * and icon overlay, but replaces three of the pieces. The content is a single white 16dp message.
 * The button row is a back/continue pair with its own ids and a bottom margin. The dialog is 200dp
 * tall instead of 220dp. showPhone returns false, so getSkin never adds the hotline row, and both
 * button-id getters report -1.
 */
package com.valriza.gui.skin;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valriza.util.CommonUtils;

public class CustomConfirmSkin extends CustomSkin {
	@Override
	public View getContent() {
		// Weight 1 lets this block take whatever height the fixed-size root leaves after the 40dp
		// title bar and the button row.
		LinearLayout content = new LinearLayout(mCtx);
		LinearLayout.LayoutParams param_content = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		content.setLayoutParams(param_content);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(mLayoutModel.dp2px(18), mLayoutModel.dp2px(10),
				mLayoutModel.dp2px(18), 0);

		TextView message = new TextView(mCtx);
		message.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		message.setTextColor(Color.parseColor("#ffffff"));
		message.setText("若不进行支付，您将无法获得更多应用体验，是否确认？");
		message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		content.addView(message);
		return content;
	}

	@Override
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
		// The back button gets id 1 and the continue button id 0. CustomPayConfirmSkin uses the
		// opposite mapping, so any code that switches on these ids has to know which skin produced
		// the view.
		btn_cancel.setId(1);
		// Orientation is read again for each button. Portrait gives 120x40dp and landscape
		// 140x45dp; the 20dp bottom margin keeps the row off the root's bottom edge.
		if (CommonUtils.getScreenOrient((Activity) mCtx) == Configuration.ORIENTATION_PORTRAIT) {
			LinearLayout.LayoutParams param_btn_cancel = new LinearLayout.LayoutParams(
					mLayoutModel.dp2px(120), mLayoutModel.dp2px(40));
			param_btn_cancel.setMargins(0, 0, 0, mLayoutModel.dp2px(20));
			btn_cancel.setLayoutParams(param_btn_cancel);
		} else {
			LinearLayout.LayoutParams param_btn_cancel = new LinearLayout.LayoutParams(
					mLayoutModel.dp2px(140), mLayoutModel.dp2px(45));
			param_btn_cancel.setMargins(0, 0, 0, mLayoutModel.dp2px(20));
			btn_cancel.setLayoutParams(param_btn_cancel);
		}
		btn_cancel.setBackgroundDrawable(mLayoutModel.getDrawable("backgame.png"));
		
		Button btn_ok = new Button(mCtx);
		btn_ok.setId(0);
		if (CommonUtils.getScreenOrient((Activity) mCtx) == Configuration.ORIENTATION_PORTRAIT) {
			LinearLayout.LayoutParams param_btn_ok = new LinearLayout.LayoutParams(
					mLayoutModel.dp2px(120), mLayoutModel.dp2px(40));
			// Only the right-hand button has a left margin. The row is therefore 120+10+120 =
			// 250dp wide in portrait inside 300dp, and 140+10+140 = 290dp in landscape inside
			// 360dp.
			param_btn_ok.setMargins(mLayoutModel.dp2px(10), 0, 0, mLayoutModel.dp2px(20));
			btn_ok.setLayoutParams(param_btn_ok);			
		} else {
			LinearLayout.LayoutParams param_btn_ok = new LinearLayout.LayoutParams(
					mLayoutModel.dp2px(140), mLayoutModel.dp2px(45));
			param_btn_ok.setMargins(mLayoutModel.dp2px(10), 0, 0, mLayoutModel.dp2px(20));
			btn_ok.setLayoutParams(param_btn_ok);		
		}
		btn_ok.setBackgroundDrawable(mLayoutModel.getDrawable("goon.png"));

		
		// Adding the back button first places it on the left in the horizontal row.
		btn_pay_content.addView(btn_cancel);
		btn_pay_content.addView(btn_ok);

		btn_content.addView(btn_pay_content);

		v.addView(btn_content);
	}

	@Override
	public void initSize() {
		// Height is 200dp in both orientations, 20dp less than CustomSkin's default, for a dialog
		// without the hotline row.
		if (CommonUtils.getScreenOrient((Activity) mCtx) == Configuration.ORIENTATION_PORTRAIT) {
			width = mLayoutModel.dp2px(300);
			height = mLayoutModel.dp2px(200);
		} else {
			width = mLayoutModel.dp2px(360);
			height = mLayoutModel.dp2px(200);
		}

	}

	@Override
	public boolean showPhone() {
		// Returning false makes getSkin skip fetchPhone.
		return false;
	}

	@Override
	public int getCancelBtnId() {
		// Returns -1, while the buttons built in fetchButton carry ids 0 and 1.
		return -1;
	}

	@Override
	public int getOKBtnId() {
		return -1;
	}
}
