/*
 * Shows the purchase dialog for an item and routes the user's choice to pay or to cancel.
 * newInstance stores the plugin, payment manager and parameters in static fields and builds a new
 * dialog. When the dialog is shown, createView builds the layout named by LAYOUT_CLASS with those
 * parameters, reports its theme version and wires the views by id. Each button first reads a
 * stored flag that decides whether to open a second confirmation dialog or to act at once. Confirm
 * marks the manager and triggers SMS sending, cancel marks the manager and reports the
 * cancellation, and both then dismiss.
 */
package com.valriza.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valriza.LogTag;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

public class CustomPaymentDialog extends ICustomDialog{

	private static final String LAYOUT_CLASS = "com.valriza.gui.CustomPaymentLayout";

	public TextView mAppName;
	public TextView mItemName;
	public TextView mTextExpenses;
	private Button mOk;
	private Button mCancel;
	
	/**
	 * The pay flag starts at 0 and the back flag at 1. Without a readable stored flag, confirming
	 * acts at once while going back asks again. A failed read keeps whatever value the previous
	 * click left.
	 */
	private int needTwoConfirmationPay;
	private int needTwoConfirmationBack = 1;

	private static ICustomDialog instance;
	
	private static CocosPlugin _sdk;
	public static String appName;
	public static String item_name;
	public static String item_price;
	public static String item_number;

	/**
	 * This is static, so a later newInstance with a null map keeps the previous item's values and
	 * parameters.
	 */
	private static Map<String, String> params;
	
	private static PaymentManager _paymentManager;

	private CustomPaymentDialog(Context context) {
		super(context);
	}

	private void findView(View v) {
		mAppName = (TextView) v.findViewById(0);
		mItemName = (TextView) v.findViewById(1);
		mTextExpenses = (TextView) v.findViewById(2);

		mOk = (Button) v.findViewById(3);
		if (mOk != null)
			mOk.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					try{
						needTwoConfirmationPay = Integer.valueOf(_sdk.ccInc.getSharedPreferences("two_confirmation_config","two_confirmation_pay"));
					}catch(Exception e){
						
					}
					
					LogTag.debug("needTwoConfirmationPay: "+needTwoConfirmationPay);
					
					// Only 0 and 1 are handled; any other stored value makes the click do nothing.
					if(needTwoConfirmationPay == 1){
						ICustomDialog confirmDialog = TwoConfirmationPayDialog.newInstance(instance,_sdk,_paymentManager,params);
				        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
				        // A transparent window background with MATCH_PARENT size makes the second
				        // dialog span the screen without the default dialog frame.
				        confirmDialog.getWindow().setBackgroundDrawable(dw);
				        confirmDialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
				                android.view.WindowManager.LayoutParams.MATCH_PARENT);
				        
				        confirmDialog.show();
					}else if(needTwoConfirmationPay == 0){
						if(_paymentManager != null){
							_paymentManager.setCustomButtonOkPressed(true);
						}
						
						if(_sdk != null){
							_sdk.executeSendSms();
						}
						
						dismiss();
					}
				}});
		mCancel = (Button) v.findViewById(4);
		if (mCancel != null)
			mCancel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					try{
						needTwoConfirmationBack = Integer.valueOf(_sdk.ccInc.getSharedPreferences("two_confirmation_config", "two_confirmation_back"));
					}catch(Exception e){
						
					}
					
					LogTag.debug("needTwoConfirmationBack: "+needTwoConfirmationBack);
					
					if(needTwoConfirmationBack == 1){
						ICustomDialog confirmDialog = TwoConfirmationBackDialog.newInstance(instance,_sdk,_paymentManager,params);
				        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
				        confirmDialog.getWindow().setBackgroundDrawable(dw);
				        confirmDialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
				                android.view.WindowManager.LayoutParams.MATCH_PARENT);
				        
				        confirmDialog.show();
					}else if(needTwoConfirmationBack == 0){
						if(_paymentManager != null){
							_paymentManager.setCustomButtonCancelPressed(true);
						}
						
						if(_sdk != null){
							_sdk.setPayCancel();
						}
						
						dismiss();
					}
				}});
		
		if (mAppName != null)
			mAppName.setText(appName);
		if (mItemName != null)
			mItemName.setText(item_name);
		if (mTextExpenses != null){
			NumberFormat format = NumberFormat.getCurrencyInstance(Locale.CHINA);
			// item_price is in hundredths and must parse as a number. "12345" becomes 123.45,
			// which the China currency pattern formats as a symbol followed by "123.45";
			// substring(1) drops that symbol before the unit is appended. Grouping also applies,
			// so "123456" gives "1,234.56".
			String price = format.format(Double.valueOf(item_price) / 100).substring(1) + " " + "元";
			mTextExpenses.setText(price);
		}
	}

	public static ICustomDialog newInstance(CocosPlugin sdk, Map<String,String> m){
		return newInstance(sdk, m, null);
	}
	
	public static ICustomDialog newInstance(CocosPlugin sdk, Map<String,String> m, PaymentManager paymentManager){
		_sdk = sdk;
		
		_paymentManager = paymentManager;
		
		// sdk must be non-null, since its context is read without a check. Each call replaces the
		// shared instance with a fresh dialog.
		instance = new CustomPaymentDialog(_sdk.context);
		if (m != null) {
			appName = m.get("contentName");
			item_name = m.get("itemName");
			item_price = m.get("itemPrice");
			item_number = m.get("itemNumber");
			CustomPaymentDialog.params = m;
		}
		return instance;

	}

	@Override
	public View createView(Context context) {
		PaymentLayoutEntry layoutEntry = new PaymentLayoutEntry(LAYOUT_CLASS, params);
		View contentView = layoutEntry.createView(mContext);
		if(_paymentManager != null){
			_paymentManager.setThemeVersion(layoutEntry.getThemeVersion());
		}
		findView(contentView);
        
		return contentView;
	}
}
