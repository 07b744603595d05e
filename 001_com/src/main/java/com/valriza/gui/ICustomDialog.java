/*
 * Base for dialogs whose content is built in code. onCreate calls the subclass's createView once
 * and installs the result as the content view only if it is non-null.
 */
package com.valriza.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public abstract class ICustomDialog extends AlertDialog {
	public abstract View createView(Context context);
	
	public Context mContext = null;
	
	public ICustomDialog(Context context) {
		super(context);
		mContext = context;
		//自动窗口特性（没有标题）
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置 dialog 窗体是否可以取消，默认为 true
		setCancelable(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//创建视图
		View v = createView(mContext);
		//设置视图
		if (v != null){
			setContentView(v);
		}
	}

}
