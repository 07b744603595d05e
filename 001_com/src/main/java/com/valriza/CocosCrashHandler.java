/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it writes a
 * JSON record of the exception, SDK version, time and, when available, app details to a file in
 * the log directory. Depending on whether that write succeeded and on the context type, it then
 * delegates to the earlier handler or kills the process. One shared instance is reached through
 * getInstance.
 */
package com.valriza;

import android.app.Activity;
import android.content.Context;

import com.valriza.framework.CocosInterface;
import com.valriza.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CocosCrashHandler implements Thread.UncaughtExceptionHandler {
	private Context mContext;
	private final static int MAX_LOG_SIZE = 20;
	private static CocosCrashHandler sHandler = new CocosCrashHandler();
	/**
	 * Captured when the class loads, before init installs this object, so it holds the earlier
	 * handler and never this one.
	 */
	private final static Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	private final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	private CocosInterface ccInc;

	public static CocosCrashHandler getInstance() {
		return sHandler;
	}

	public void init(Context context) {
		mContext = context;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	/**
	 * ccInc is set before the Activity-based init runs, so later crash records include the appinfo
	 * block; with the Context-only init that block is left out.
	 */
	public void init(CocosInterface cci) {
		ccInc = cci;
		init(ccInc.getActivity());
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogTag.error("uncaughtException()", ex);
		// The previous handler runs only when saving failed and one exists. Otherwise the process
		// is killed, but only if the context is an Activity and not ValriZaService.
		if (!handleException(ex) && sDefaultHandler != null) {
			sDefaultHandler.uncaughtException(thread, ex);
		} else if (!(mContext instanceof ValriZaService)) {
			if (mContext instanceof Activity) {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		}
	}

	/**
	 * Returns true only when the record was written. A null throwable or any exception while
	 * saving returns false, which lets uncaughtException hand off to the earlier handler.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		try {
			saveCrashInfo2File(ex);
			return true;
		} catch (Exception e) {
			LogTag.error("saveCrashInfo2File error: ", e);
		}
		return false;
	}

	private void saveCrashInfo2File(Throwable ex) throws Exception {
		JSONObject crashLog = new JSONObject();
		StringBuffer sb = new StringBuffer();
		Writer info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		try {
			printWriter.println(ex.toString());
			StackTraceElement[] elements = ex.getStackTrace();
			int count = 0;
			// Only the first MAX_LOG_SIZE frames are kept. With 25 frames, the exception line is
			// followed by frames 1 to 20 and the last 5 are dropped.
			for (StackTraceElement elem : elements) {
				count++;
				if (count > MAX_LOG_SIZE) {
					break;
				}
				printWriter.println(elem.toString());
			}
			printWriter.flush();
			sb.append(info.toString());
			crashLog.put("exception", sb);
		} finally {
			printWriter.close();
			info.close();
		}

		// 设置异常的版本
		crashLog.put("sdkversion", Config.SDK_VERSION);

		// 设置异常发生的时间
		long timestamp = System.currentTimeMillis();
		String time = formatter.format(new Date());
		// crashtime holds epoch milliseconds as text; the formatted local time is used only in the
		// file name.
		crashLog.put("crashtime", String.valueOf(timestamp));

		// 设置接入游戏的信息
		if (ccInc != null) {
			IAppInfo ai = ccInc.getAppInfo();
			JSONObject appInfoLog = new JSONObject();
			appInfoLog.put("app_id", ai.getAppId());
			appInfoLog.put("app_channel", ai.getAppChannel());
			appInfoLog.put("app_version", ai.getAppVersion());
			appInfoLog.put("province", ai.getProvince());

			// Stored as a JSON string inside the record, not as a nested object.
			crashLog.put("appinfo", appInfoLog.toString());
		}

		// The name joins the formatted local time with the millisecond timestamp, so two crashes
		// in the same second still get different files unless they share a millisecond.
		String fileName = "crash" + "-" + time + "-" + timestamp;
		File file = new FileUtil(mContext, Config.LOG_DIR).getFile(fileName, true);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(crashLog.toString().getBytes());
			fos.flush();
		} finally {
			fos.close();
		}
	}
}
