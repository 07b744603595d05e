/*
 * Loads the egamepay_ext native library when the class is first initialized and exposes a single
 * native call that returns a pay code string.
 */
package cn.egame.terminal.paysdk.ext;

import android.content.Context;

public class EgamePayExt {
	public static  final int REASON_CODE_FEEINFO_IS_NULL		 = -101;
	public static  final int REASON_CODE_APPKEY_INVALID			 = -103;
	public static  final int REASON_CODE_TOOLSCODE_INVALID		 = -202;
	public static  final int REASON_CODE_CHANNELID_INVALID		 = -203;
	static{
		System.loadLibrary("egamepay_ext");
	}
	
	public static native String getPayCode(Context context, String text, long number);
}
