/*
 * Payment details skin that replaces only the content area and the button-id getters. Size, title
 * bar, cancel/OK row and hotline row all come from CustomSkin: 300 or 360 by 220dp, the base
 * cancel/OK row with ids 4 and 3, and the hotline row because showPhone stays true. The content
 * stacks three label rows, for app name, item name and price, each pairing a 68x18dp label image
 * with a text view, then a fixed notice about charging through SMS. getOKBtnId and getCancelBtnId
 * return 3 and 4, the ids the base fetchButton assigns.
 */
package com.valriza.gui.skin;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomPaySkin extends CustomSkin {
	@Override
	public View getContent() {
		
		// Weight 1 with WRAP_CONTENT height lets this block absorb the root height left over by
		// the title bar, the buttons and the hotline row.
		LinearLayout content = new LinearLayout(mCtx);
		LinearLayout.LayoutParams param_content = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		content.setLayoutParams(param_content);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(mLayoutModel.dp2px(20), mLayoutModel.dp2px(10),
				mLayoutModel.dp2px(20), 0);

		LinearLayout app_name_content = new LinearLayout(mCtx);
		LinearLayout.LayoutParams param_app_name_content = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Each row's children are centered vertically, so the 18dp label image lines up with the
		// taller text line.
		param_app_name_content.gravity = Gravity.CENTER_VERTICAL;
		app_name_content.setLayoutParams(param_app_name_content);
		app_name_content.setOrientation(LinearLayout.HORIZONTAL);

		ImageView app_name_label = new ImageView(mCtx);
		app_name_label.setLayoutParams(new LinearLayout.LayoutParams(
				mLayoutModel.dp2px(68), mLayoutModel.dp2px(18)));
		// The label is an image loaded by file name through the layout model, not text.
		app_name_label.setImageBitmap(mLayoutModel.getBitmap("appname_label.png"));

		TextView app_name = new TextView(mCtx);
		// No text is set on the three value views here, so their ids (0 app name, 1 item name, 2
		// price) are the only way to find them once the view is built.
		app_name.setId(0);
		LinearLayout.LayoutParams param_app_name = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param_app_name.gravity = Gravity.CENTER;
		app_name.setLayoutParams(param_app_name);
		app_name.setGravity(Gravity.CENTER_HORIZONTAL);
		app_name.setTextColor(Color.parseColor("#ffffff"));
		app_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

		app_name_content.addView(app_name_label);
		app_name_content.addView(app_name);

		LinearLayout item_name_content = new LinearLayout(mCtx);
		LinearLayout.LayoutParams param_item_name_content = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param_item_name_content.gravity = Gravity.CENTER_VERTICAL;
		// An 8dp top margin spaces this row below the app-name row; the price row and the notice
		// use the same gap.
		param_item_name_content.setMargins(0, mLayoutModel.dp2px(8), 0, 0);
		item_name_content.setLayoutParams(param_item_name_content);
		item_name_content.setOrientation(LinearLayout.HORIZONTAL);

		ImageView item_name_label = new ImageView(mCtx);
		item_name_label.setLayoutParams(new LinearLayout.LayoutParams(
				mLayoutModel.dp2px(68), mLayoutModel.dp2px(18)));
		item_name_label.setImageBitmap(mLayoutModel.getBitmap("itemname_label.png"));

		TextView item_name = new TextView(mCtx);
		item_name.setId(1);
		LinearLayout.LayoutParams param_item_name = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param_item_name.gravity = Gravity.CENTER;
		item_name.setLayoutParams(param_item_name);
		item_name.setGravity(Gravity.CENTER_HORIZONTAL);
		item_name.setTextColor(Color.parseColor("#ffffff"));
		item_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

		item_name_content.addView(item_name_label);
		item_name_content.addView(item_name);

		LinearLayout price_content = new LinearLayout(mCtx);
		LinearLayout.LayoutParams param_price_content = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param_price_content.setMargins(0, mLayoutModel.dp2px(8), 0, 0);
		param_price_content.gravity = Gravity.CENTER_VERTICAL;
		price_content.setLayoutParams(param_price_content);
		price_content.setOrientation(LinearLayout.HORIZONTAL);

		ImageView price_label = new ImageView(mCtx);
		price_label.setLayoutParams(new LinearLayout.LayoutParams(
				mLayoutModel.dp2px(68), mLayoutModel.dp2px(18)));
		price_label.setImageBitmap(mLayoutModel.getBitmap("itemprice_label.png"));

		TextView price = new TextView(mCtx);
		price.setId(2);
		LinearLayout.LayoutParams param_price = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param_price.gravity = Gravity.CENTER;
		price.setLayoutParams(param_price);
		price.setGravity(Gravity.CENTER_HORIZONTAL);
		// The price is drawn green and underlined, unlike the white name values.
		price.setTextColor(Color.parseColor("#21c528"));
		price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		// Paint.setFlags replaces the paint's whole flag set, so underline is the only flag left
		// on this text.
		price.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		price_content.addView(price_label);
		price_content.addView(price);

		

		// MATCH_PARENT height lets this block fill what the content area leaves below the three
		// rows. CENTER_VERTICAL then keeps the notice in the middle of that space.
		LinearLayout desc_content = new LinearLayout(mCtx);
		LinearLayout.LayoutParams param_desc_content = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		desc_content.setLayoutParams(param_desc_content);
		desc_content.setGravity(Gravity.CENTER_VERTICAL);
		desc_content.setOrientation(LinearLayout.VERTICAL);

		TextView sms_desc = new TextView(mCtx);
		LinearLayout.LayoutParams param_sms_desc = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param_sms_desc.setMargins(0, mLayoutModel.dp2px(8), 0, 0);
		sms_desc.setLayoutParams(param_sms_desc);
		sms_desc.setGravity(Gravity.CENTER);
		sms_desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		sms_desc.setTextColor(Color.parseColor("#12658b"));
		// The notice is fixed text at 11dp in the darker blue also used for the hotline label.
		sms_desc.setText("将通过短信从您的手机话费中支付(不含通讯费)");

		
		LinearLayout pay_type_content = new LinearLayout(mCtx);
		LinearLayout.LayoutParams param_pay_type_content = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pay_type_content.setOrientation(LinearLayout.HORIZONTAL);
		pay_type_content.setLayoutParams(param_pay_type_content);
		pay_type_content.setGravity(Gravity.CENTER_HORIZONTAL);
		

		desc_content.addView(sms_desc);
		
		// Add order sets the top-to-bottom order: app name, item name, price, then the notice.
		content.addView(app_name_content);
		content.addView(item_name_content);
		content.addView(price_content);
		content.addView(desc_content);
		
		return content;
	}

	@Override
	public int getOKBtnId() {
		// Must stay equal to the id CustomSkin.fetchButton gives its OK button (3).
		return 3;
	}

	@Override
	public int getCancelBtnId() {
		// Must stay equal to the id CustomSkin.fetchButton gives its cancel button (4).
		return 4;
	}
}
