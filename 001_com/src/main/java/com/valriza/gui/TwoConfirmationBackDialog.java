/*
 * A dialog, built from the confirm layout class and the given parameters, that asks whether to
 * abandon a payment. newInstance stores the parent dialog, plugin, payment manager and parameters
 * in static fields that createView and the click handlers read later, so the latest call applies
 * to every instance. Back closes only this dialog. OK marks the cancel, calls setPayCancel, and
 * closes both this dialog and the parent.
 */
package com.valriza.gui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;

import java.util.Map;

public class TwoConfirmationBackDialog extends ICustomDialog {

 	private Button mBack, mOk;
	/**
	 * Static, so every instance shares these and each newInstance overwrites them.
	 */
	private static Map<String,String> params;
	private static PaymentManager _paymentManager;
	private static CocosPlugin _sdk;
	private static ICustomDialog _dialog;
	private static final String LAYOUT_CLASS = "com.valriza.gui.CustomConfirmLayout";
	
	private TwoConfirmationBackDialog(Context context) {
		super(context);
	}
	
	private void findView(View view){
		// 返回按钮的id为0，确定按钮的id为1
		mBack = (Button)view.findViewById(0);
		if(mBack != null){
			mBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		
		mOk = (Button)view.findViewById(1);
		if(mOk != null){
			mOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(_paymentManager != null){
						_paymentManager.setCustomButtonCancelPressed(true);
					}
					if(null != _sdk){
						_sdk.setPayCancel();
					}
					if(null != _dialog){
						_dialog.dismiss();
					}
					dismiss();
				}
			});
		}
	}
	
	public static ICustomDialog newInstance(ICustomDialog dialog,CocosPlugin sdk,PaymentManager paymentManager,Map<String,String> param) {
		_dialog = dialog;
		_sdk = sdk;
		_paymentManager = paymentManager;
		// sdk must be non-null, since its context is read before any field is checked.
		TwoConfirmationBackDialog twoConfirmationDialog = new TwoConfirmationBackDialog(sdk.context);
		params = param;
		return twoConfirmationDialog;
	}

	@Override
	public View createView(Context context) {
		PaymentLayoutEntry tempLayoutEntry = new PaymentLayoutEntry(LAYOUT_CLASS,params);
		View view = tempLayoutEntry.createView(mContext);
		findView(view);
		return view;
	}

}
