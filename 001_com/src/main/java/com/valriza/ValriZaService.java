/*
 * Runs as a long-lived background service that keeps one app_info database row per client app and
 * payment-SDK setting, syncs those rows with a remote server, uploads logs and reports, and tells
 * bound client apps when to act. Client apps call the binder stub, which either touches the
 * database directly or queues a message for WorkThreadHanlder, so most work runs in order on one
 * HandlerThread. HTTP replies arrive in handler callbacks that post follow-up messages, using
 * shared AtomicInteger counters to start a next step once a batch of requests has finished. A
 * static CocosDaemonThread wakes once per stored switch interval to queue a full sync and an
 * offline-log pass, and restarts the service when it is not running. onCreate must build the
 * handler before any listener, daemon or binder call posts a message.
 */
package com.valriza;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valriza.db.DBHelper;
import com.valriza.util.DownloadTask;
import com.valriza.util.FileUtil;
import com.valriza.util.MD5;
import com.valriza.util.PBAESUtils;
import com.valriza.util.SntpClient;
import com.valriza.util.TimeSync;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p><b>支付SDK的后台服务</b></p>
 * <p><b>主要包含(包括但不限于)以下功能：</b></p>
 * <ul>
 * <li>启动时向中控请求支付SDK类型</li>
 * <li>接收SDK切换时间</li>
 * <li>后台守护</li>
 * </ul>
 */
public class ValriZaService extends Service {

	/**
	 * Extra key read by onStartCommand; its int value becomes the message code, so an intent whose
	 * extras lack this key yields getInt's default 0, which is REQUEST_CONNECTIVITY_CHANGED.
	 */
	public static final String COMMAND = "command";
	/**
	 * Handled by clearing isLocked before stopSelf, so the onDestroy that follows does not start
	 * the service again.
	 */
	public static final int COMMAND_KILL_SERVICE = -1;
	/**
	 * Static, so at most one daemon reference exists per process; createDaemon and killDaemon
	 * guard it with the service lock, and the thread exits once it finds it is no longer the
	 * stored instance.
	 */
	private static CocosDaemonThread cocosDaemon;
	/**
	 * Set true in onCreate; while it stays true, onDestroy starts the service again. Only
	 * lock(false) from a client or COMMAND_KILL_SERVICE clears it.
	 */
	private boolean isLocked;
	private Context mContext;
	private HandlerThread handlerThread;
	private Handler handler;
	/**
	 * Registered client callbacks; mCallbackMap holds the app info for each one, and the dispatch
	 * methods read both lists to pick a target.
	 */
	private final RemoteCallbackList<ICallback> mCallbacks = new RemoteCallbackList<ICallback>();
	/**
	 * Binder handed to clients by onBind; its methods run on binder threads, so anything needing
	 * order is posted to the work-thread handler instead of done inline.
	 */
	class ValriZaServiceStub extends IValriZaService.Stub {

		@Override
		public void sendMessage(int what, String obj, long delay) throws RemoteException {
			// Any request code can be queued this way, including private ones; arg1 and arg2 are
			// always 0 and obj carries the string.
			postMessage(what, 0, 0, obj, delay);
		}

		@Override
		public String getCkSdkVersion() throws RemoteException {
			return Config.SDK_VERSION;
		}

		@Override
		public void setCkSdkVersion(String version) throws RemoteException {
			// Creates the version file with one sdk_version entry when none is stored yet; once a
			// version exists, only a non-empty value replaces it, so an empty string never clears
			// it.
			SdkVerXmlParser parser = new SdkVerXmlParser(mContext, SdkVerXmlParser.FILENAME);
			if (TextUtils.isEmpty(parser.getVersion())) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("sdk_version", version);
				parser.createXml(data);
			} else {
				if (!TextUtils.isEmpty(version)) {
					parser.setVersion(version);
				}
			}
		}
		
		@Override
		public void postLog(int what, String filePath) throws RemoteException {
			// The caller's what travels as arg1 and selects the post kind, parameter key and
			// fallback file name in the REQUEST_POST_LOG branch.
			postMessage(REQUEST_POST_LOG, what, 0, filePath, 0);
		}
		
		/**
		 * Does nothing unless appInfo is non-null; a null cb still updates the stored app info and
		 * triggers auth, it just is not registered for callbacks.
		 */
		@Override
		public void registerCallback(ICallback cb, IAppInfo appInfo) throws RemoteException {
			if(testMode) {
				LogTag.debug("registerCallback(): cb="+cb+", appInfo="+appInfo);
			}
			if(appInfo == null) {
				return;
			}
			if(cb != null) {
				mCallbacks.register(cb);
				mCallbackMap.put(cb, appInfo);
			}
			// Calls the stub's own setAppInfo, which inserts or updates the database row and
			// queues an SDK info sync, before auth is requested.
			setAppInfo(appInfo);
			if(mDownloadTask!=null) {
				mDownloadTask.setAppInfo(appInfo);
			}
			// Auth is dispatched later on the work thread, and only to the callback whose package
			// is in the foreground at that moment.
			postMessage(REQUEST_POST_AUTH);
		}
		
		@Override
		public void unregisterCallback(ICallback cb) throws RemoteException {
			if(testMode) {
				LogTag.debug("unregisterCallback(): cb="+cb);
			}
			// A callback is removed from both the broadcast list and the app-info map so dispatch
			// never finds one without the other.
			if(cb != null) {
				mCallbacks.unregister(cb);
				mCallbackMap.remove(cb);
			}
		}

		@Override
		public void lock(boolean isLocked) throws RemoteException {
			// Controls whether onDestroy restarts the service; false lets the service stay
			// stopped.
			ValriZaService.this.isLocked = isLocked;
		}

		@Override
		public int getPaymentSdkType(IAppInfo appInfo) throws RemoteException {
			// Default result when appInfo is null, no matching row exists, or reading the row
			// fails.
			int sdkType = 256;
			if(appInfo == null) {
				return sdkType;
			}
			helper.openDb();
			Cursor cursor = null;
			try {
				// The province filter comes from the current SIM, not from appInfo, so a row
				// stored under another province is not found and the default is returned.
				cursor = helper.query(
						"app_info",
						null,
						"app_id=? AND package_name=? AND province=? AND app_channel=? AND app_version=?",
						new String[] {
								appInfo.getAppId(),
								appInfo.getPackage(),
								mSimInfo.getProvinceCode(),
								appInfo.getAppChannel(),
								appInfo.getAppVersion()},
						null, null, null);
				if (cursor.moveToFirst() && cursor.getCount() > 0) {
					// The stored value is decrypted and then parsed; a parse failure is caught
					// below and leaves the default.
					sdkType = Integer.valueOf(helper.decrypt(cursor.getString(cursor.getColumnIndex("sdk_type"))));
				}
			} catch (Exception e) {
				LogTag.error("getPaymentSdkType error: ", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				helper.closeDb();
			}
			return sdkType;
		}
		
		@Override
		public boolean inServiceState() throws RemoteException {
			// Besides answering, refreshes the current app info's province from the SIM when the
			// SIM is in service.
			boolean inService = mTelephonyUtility.getTelephonyInfo().isSimInService();
			if(inService && mAppInfo != null) {
				mAppInfo.setProvince(mSimInfo.getProvinceCode());
			}
			return inService;
		}
		
		@Override
		public String getSimOperator() throws RemoteException {
			return mTelephonyUtility.getTelephonyInfo().getSimOperator();
		}
		
		@Override
		public String getUid() throws RemoteException {
			return getUidData();
		}
		
		@Override
		public long getNetworkTS() throws RemoteException {
			return TimeSync.getInstance().getNetworkTime();
		}
		
		@Override
		public void postSdkSwitch(String data) throws RemoteException {
			postMessage(REQUEST_POST_SDK_SWITCH, 0, 0, data, 0);
		}
		
		@Override
		public void setAppInfo(IAppInfo appInfo) throws RemoteException {
			// Stored before validation, so mAppInfo becomes this value even when it is null or has
			// no app id and nothing else happens.
			mAppInfo = appInfo;
			if(appInfo == null || TextUtils.isEmpty(appInfo.getAppId())) {
				return;
			}
			// Inserts a new row (which also queues a first-active post) or updates only when
			// channel, version or province differ from the stored row.
			if(!isAppInfoExisted(appInfo)) {
				insertAppInfo(appInfo);
			} else {
				if(isAppInfoChanged(appInfo)) {
					updateAppInfo(appInfo);
				}
			}
			// Queued after the database write so the sync handler sees the row this call just
			// stored.
			postMessage(REQUEST_UPDATE_SDK_INFO, 0, 0, appInfo, 0);
		}
		
		@Override
		public String getUidGenTime() throws RemoteException {
			return getUidTime();
		}
		
	}
	private NetworkConnectivityChangeListener mConnListener;
	private ConnectivityManager mConnectMgr;
	private TelephonyUtility mTelephonyUtility;
	private SimInfo mSimInfo;
	private ValriZaServiceStub mBinder;
	private CocosHttpClient mCocosHttpClient;
	private DBHelper helper;
	private boolean testMode;
	private long now;
	private FileUtil mFileUtil;
	/**
	 * Consecutive failed offline-upload passes; sets the backoff delay and is reset on success, on
	 * regained connectivity and by the daemon.
	 */
	private int mRetryCounter;
	private IAppInfo mAppInfo;
	/**
	 * Concurrent map because binder threads write it while the work thread reads it during
	 * dispatch.
	 */
	private final Map<ICallback, IAppInfo> mCallbackMap = new ConcurrentHashMap<ICallback, IAppInfo>();
	private PowerManager.WakeLock wakeLock;
	/**
	 * Message codes for WorkThreadHanlder; codes 0 to 14 and 100 to 105 share one switch, and the
	 * two public ones can be named by other classes when building messages.
	 */
	private static final int REQUEST_CONNECTIVITY_CHANGED = 0;
	@Deprecated
	private static final int REQUEST_GET_SDK_TYPE = 1;
	@Deprecated
	private static final int REQUEST_UPDATE_SDK_TYPE = 2;
	@Deprecated
	private static final int REQUEST_GET_SDK_SWITCH_TIME = 3;
	private static final int REQUEST_INIT_PAYMENT_SDK = 4;
	private static final int REQUEST_POST_AUTH = 5;
	private static final int REQUEST_GET_NETWORK_TIME = 6;
	private static final int REQUEST_POST_FIRST_ACTIVE = 7;
	@Deprecated
	private static final int REQUEST_POST_UPDATE_RESULT = 8;
	private static final int REQUEST_POST_SDK_SWITCH = 9;
	private static final int REQUEST_POST_LOG = 10;
	private static final int REQUEST_POST_OFFLINE_LOG = 11;
	private static final int REQUEST_POST_OFFLINE_LOG_DATA = 12;
	private static final int REQUEST_SIM_IN_SERVICE = 13;
	@Deprecated
	private static final int REQUEST_GET_CUSTOM_THEME = 14;
	private static final int REQUEST_UPDATE_SDK_INFO = 100;
	private static final int REQUEST_SYNC_SDK_INFO = 101;
	private static final int REQUEST_POST_PAY_TYPE = 102;
	public static final int REQUEST_POST_PAY_TYPE_FIRST = 103;
	private static final int REQUEST_UPLOAD_CRASH_INFO = 104;
	public static final int REQUEST_POST_EXIT = 105;
	
	/**
	 * An AsyncTask can run only once, so the custom-theme reply builds a new task after the
	 * current one has finished.
	 */
	private DownloadTask mDownloadTask;
	private DownloadTask.DownloadListener mDownloadListener = new DownloadTask.DownloadListener() {
		@Override
		public void onDownloadComplete() {
			File cacheDir = FileUtil.getCacheDir(mContext);
			File lockFile = new File(cacheDir, ".lock");
			if(lockFile.exists()) {
			}
		}
	};
	
	/**
	 * Handles every queued request on the HandlerThread created in onCreate, so database access
	 * and request building happen one message at a time.
	 */
	class WorkThreadHanlder extends Handler {

		public WorkThreadHanlder(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if(testMode) {
				LogTag.verbose("handleMessage(): what=%d", msg.what);
			}
			switch (msg.what) {
			// arg1 carries the startId from onStartCommand, so stopSelf only stops the service if
			// no newer start request has arrived.
			case COMMAND_KILL_SERVICE:
				isLocked = false;
				stopSelf(msg.arg1);
				break;
			// Reads every stored row, drops apps no longer installed, and requests an SDK type for
			// each remaining app with one shared counter.
			case REQUEST_GET_SDK_TYPE:
				ArrayList<IAppInfo> appList = new ArrayList<IAppInfo>();
				helper.openDb();
				Cursor cursor = helper.query("app_info", null, null, null, null, null, null);
				try {
					if(cursor.moveToFirst() && cursor.getCount()>0) {
						do {
							IAppInfo appInfo = new IAppInfo();
							appInfo.setAppId(helper.decrypt(cursor.getString(cursor.getColumnIndex("app_id"))));
							appInfo.setAppChannel(helper.decrypt(cursor.getString(cursor.getColumnIndex("app_channel"))));
							appInfo.setAppVersion(helper.decrypt(cursor.getString(cursor.getColumnIndex("app_version"))));
							appInfo.setPackage(helper.decrypt(cursor.getString(cursor.getColumnIndex("package_name"))));
							appInfo.setProvince(helper.decrypt(cursor.getString(cursor.getColumnIndex("province"))));
							appList.add(appInfo);
						} while(cursor.moveToNext());
					}
				} catch(Exception e) {
					LogTag.error("error: ",e);
				} finally {
					if(cursor != null) {
						cursor.close();
					}
					helper.closeDb();
				}
				// 数据存储的并行控制
				AtomicInteger atomicCounter = new AtomicInteger();
				for(IAppInfo appInfo : appList) {
					if(appInfoFilter(appInfo)) {
						continue;
					}
					postGetSdkType(appInfo, atomicCounter);
				}
				break;
			case REQUEST_UPDATE_SDK_TYPE:
				// Single-app form of the branch above; a null app info queues nothing.
				IAppInfo updateInfo = (IAppInfo) msg.obj;
				if(updateInfo != null) {
					AtomicInteger updateCounter = new AtomicInteger();
					postGetSdkType(updateInfo, updateCounter);
				}
				break;
			case REQUEST_POST_UPDATE_RESULT:
				// Reports the outcome of an update ("1" or "0") for the current app; skipped until
				// an app info has been set.
				if(mAppInfo == null) {
					break;
				}
				JSONObject appInfoJSON = new JSONObject();
				try {
					appInfoJSON.put("app_id", mAppInfo.getAppId());
					appInfoJSON.put("app_channel", mAppInfo.getAppChannel());
					appInfoJSON.put("app_version", mAppInfo.getAppVersion());
					appInfoJSON.put("province", mAppInfo.getProvince());
				} catch (JSONException e) {
					LogTag.error("json error: ", e);
				}
				String appinfoStr = appInfoJSON.toString();
				String result = (String) msg.obj;
				RequestParams resultParamas = new RequestParams();
				// Newer SDK versions also send the app info JSON; older ones send only result and
				// uid.
				if(Config.versionCompare(Config.SDK_VERSION, "1.4.9") >= 0) {
					appinfoStr = (appinfoStr == null) ? "" : appinfoStr;
					resultParamas.put("appinfo", appinfoStr);
				}
				resultParamas.put("result", result);
				resultParamas.put("uid", getUidData());
				mCocosHttpClient.post(8, resultParamas, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						if(testMode) { LogTag.debug("update result success"); }
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if(testMode) { LogTag.debug("update result fail"); }
					}
				});
				break;
			// Fetches a switch time for the whole table; once the counter returns to zero the
			// custom-theme request follows.
			case REQUEST_GET_SDK_SWITCH_TIME:
				AtomicInteger counter = new AtomicInteger();
				RequestParams stParams = new RequestParams();
				stParams.put("uid", getUidData());
				mCocosHttpClient.post(3, stParams, new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						counter.incrementAndGet();
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							JSONObject data = new JSONObject(new String(responseBody));
							if(testMode) { LogTag.debug("get sdk switchtime success[%d] { %s }", statusCode, data); }
							// The reply is in seconds and stored in milliseconds, e.g. 3600
							// becomes 3600000.
							int switchTime = data.getInt("switchtime") * 1000;
							ContentValues values = new ContentValues();
							values.put("switch_interval", switchTime);
							// A null where-clause writes the interval to every row; the update
							// outcome is reported as "1" or "0".
							if(helper.update("app_info", values, null, null) > 0) {
								postMessage(REQUEST_POST_UPDATE_RESULT, 0, 0, "1", 0);
							} else {
								postMessage(REQUEST_POST_UPDATE_RESULT, 0, 0, "0", 0);
							}
						} catch (Exception e) {
							LogTag.error(e.toString());
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if(testMode) { LogTag.debug("get sdk switchtime fail[%d]", statusCode); }
					}
					@Override
					public void onFinish() {
						if(counter.decrementAndGet() == 0) {
							postMessage(REQUEST_GET_CUSTOM_THEME, 0, 0, mAppInfo, 0);
						}
					}
				});
				break;
			case REQUEST_POST_FIRST_ACTIVE:
				dispatchPostFirstActive();
				break;
			case REQUEST_INIT_PAYMENT_SDK:
				dispatchInitPaymentSdk();
				break;
			case REQUEST_GET_NETWORK_TIME:
				getNetworkTime();
				break;
			case REQUEST_POST_AUTH:
				dispatchPostAuth();
				break;
			case REQUEST_POST_SDK_SWITCH:
				String data = (String) msg.obj;
				RequestParams switchParams = new RequestParams();
				switchParams.put("sr", data);
				switchParams.put("uid", getUidData());
				mCocosHttpClient.post(4, switchParams, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {	}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {	}
				});
				break;
			// Maps the post kind to a parameter key and a fallback file name: 5 gives a
			// timestamped "_log" file, while 6, 7 and 9 reuse the fixed names uid, activeuser and
			// firstactive.
			case REQUEST_POST_LOG:
				int paramsType = msg.arg1;
				String postFrameData = (String) msg.obj;
				String fileName = null;
				String key = null;
				switch (paramsType) {
				case 5:
					key = "log";
					fileName = String.valueOf(System.currentTimeMillis()) + "_log";
					break;
				case 7:
					key = "deviceinfo";
					fileName = "activeuser";
					break;
				case 9:
					key = "deviceinfo";
					fileName = "firstactive";
					break;
				case 6:
					key = "deviceinfo";
					fileName = "uid";
					break;
				}
				// The payload is encrypted before it is sent, and the same ciphertext is what gets
				// saved if the post fails.
				String encryptData = PBAESUtils.encrypt("<PBAES_PASSWORD>", postFrameData);
				if(testMode) {
					LogTag.verbose("decryptData: %s", PBAESUtils.decrypt("<PBAES_PASSWORD>", encryptData));
				}
				RequestParams params = new RequestParams();
				params.put(key, encryptData);
				final String finalFileName = fileName;
				ValriZaService.this.mCocosHttpClient.post(paramsType, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						if(testMode) {
							LogTag.verbose("post log success");
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if (testMode) {
							LogTag.verbose("post log fail");
						}
						if (mFileUtil != null) {
							// A failed post is written under the chosen name into the log folder,
							// where the offline pass later finds it and maps the name back to its
							// kind.
							mFileUtil.writeData(encryptData, finalFileName, false);
						}
					}
				});
				break;
			// Picks only the first file in the log folder and only while on mobile or Wi-Fi; later
			// files are handled by the follow-up pass queued on success.
			case REQUEST_POST_OFFLINE_LOG:
				File fileFolder = null;
				if (mFileUtil != null) {
					fileFolder = mFileUtil.getFilePath();
				}
				if(fileFolder != null) {
					File[] files = fileFolder.listFiles();
					if(files != null && files.length > 0) {
						File logFile = files[0];
						if(logFile != null && isActiveNetwork()) {
							postMessage(REQUEST_POST_OFFLINE_LOG_DATA, 0, 0, logFile, 0);
						}
					}
				}
				break;
			case REQUEST_POST_OFFLINE_LOG_DATA:
				File file = (File) msg.obj;
				if(testMode) { LogTag.debug("post offline log file: "+file); }
				if(file == null || !file.isFile()) {
					break;
				}
				if(testMode) {
					LogTag.verbose("File "+file.getName()+" size: "+file.length());
				}
				// Files of 100*1024 = 102400 bytes or more are deleted without being sent.
				if(file.length() >= 100*1024l) {
					if(mFileUtil != null) {
						mFileUtil.deleteFile(file);
					}
					break;
				}
				String frames = null;
				if(mFileUtil != null) {
					frames = mFileUtil.readData(file);
				}
				if(TextUtils.isEmpty(frames)) {
					break;
				}
				int postType = -1;
				String paramName = null;
				RequestParams offlineParams = new RequestParams();
				String fileNameStr = file.getName();
				// The name decides the post kind, tested in this order: "log" first, so
				// "1700000000_log" posts as kind 5; crash and paytype files carry JSON that is
				// unpacked into separate fields.
				if(fileNameStr.contains("log")) {
					postType = 5;
					paramName = "log";
				} else if(fileNameStr.contains("uid")) {
					postType = 6;
					paramName = "deviceinfo";
				} else if(fileNameStr.contains("activeuser")) {
					postType = 7;
					paramName = "deviceinfo";
				} else if(fileNameStr.contains("firstactive")) {
					postType = 9;
					paramName = "deviceinfo";
				} else if(fileNameStr.contains("crash")) {
					postType = 102;
				} else if(fileNameStr.contains("paytype")) {
					postType = 101;
				}
				// Crash files send their stored exception, version, time and app info, plus the
				// current uid and a fresh device-info snapshot.
				if(postType == 102) {
					try {
						JSONObject frameJSON = new JSONObject(frames);
						offlineParams.put("exception", frameJSON.getString("exception"));
						offlineParams.put("sdkversion", frameJSON.getString("sdkversion"));
						offlineParams.put("crashtime", frameJSON.getString("crashtime"));
						offlineParams.put("appinfo", frameJSON.get("appinfo"));
					} catch (JSONException e) {
						LogTag.error("json error: ", e);
					}
					offlineParams.put("uid", getUidData());
					offlineParams.put("deviceinfo", collectDeviceInfo());
				} else if(postType == 101) {
					try {
						JSONObject frameJSON = new JSONObject(frames);
						offlineParams.put("appinfo", frameJSON.getString("appinfo"));
						offlineParams.put("result", frameJSON.getString("result"));
						offlineParams.put("updatetime", frameJSON.getString("updatetime"));
						offlineParams.put("uid", frameJSON.get("uid"));
					} catch (JSONException e) {
						LogTag.error("json error: ", e);
					}
				} else {
					offlineParams.put(paramName, frames);
				}
				// Incremented in onStart and decremented on success or failure; only when it
				// returns to zero are the file and the retry state acted on.
				AtomicInteger coutner = new AtomicInteger();
				ValriZaService.this.mCocosHttpClient.post(postType, offlineParams, new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						coutner.incrementAndGet();
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						if (testMode) { LogTag.verbose("post log success"); }
						if(coutner.decrementAndGet() == 0) {
							if(mFileUtil != null) {
								mFileUtil.deleteFile(file);
							}
							mRetryCounter = 0;
							// On success the file is deleted and another pass is queued in one
							// second, so queued files drain one per pass.
							if(!handler.hasMessages(REQUEST_POST_OFFLINE_LOG)) {
								postMessage(REQUEST_POST_OFFLINE_LOG, 1000);
							}
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if (testMode) { LogTag.verbose("post log fail"); }
						if(coutner.decrementAndGet() == 0) {
							if(!handler.hasMessages(REQUEST_POST_OFFLINE_LOG)) {
								mRetryCounter ++;
								// Backoff of (2^n - 1) minutes: the first failure waits 60 s, the
								// second 3 min, the third 7 min; after a fourth failure nothing is
								// queued.
								long waitTime = (long) (Math.pow(2, mRetryCounter) - 1) * 60L * 1000L;
								if(mRetryCounter <= 3) {
									if(testMode) { LogTag.verbose("post log retry: %d, wait: %ds", mRetryCounter, waitTime/1000); }
									postMessage(REQUEST_POST_OFFLINE_LOG, waitTime);
								}
							}
						}
					}
					@Override
					public void onFinish() {
						// Once retries have passed three, the counter resets here so a later
						// trigger starts from a one-minute wait again.
						if(coutner.get() == 0) {
							if(mRetryCounter > 3) {
								mRetryCounter = 0;
							}
						}
					}
				});
				break;
			// Triggered by the telephony listener; when the SIM is usable the province is
			// refreshed and an SDK info sync for the current app is queued.
			case REQUEST_SIM_IN_SERVICE:
				boolean inService = mTelephonyUtility.getTelephonyInfo().isSimInService();
				if(testMode) {
					LogTag.verbose("inService: "+inService);
				}
				if(inService) {
					if(mAppInfo != null) {
						mAppInfo.setProvince(mSimInfo.getProvinceCode());
					}
					postMessage(REQUEST_UPDATE_SDK_INFO, 0, 0, mAppInfo, 0);
				}
				break;
			// On regaining mobile or Wi-Fi, any pending offline pass is replaced by one in one
			// second with the retry count reset, and the time sync is told.
			case REQUEST_CONNECTIVITY_CHANGED:
				if(isActiveNetwork()) {
					if(handler.hasMessages(REQUEST_POST_OFFLINE_LOG)) {
						handler.removeMessages(REQUEST_POST_OFFLINE_LOG);
					}
					mRetryCounter = 0;
					postMessage(REQUEST_POST_OFFLINE_LOG, 1000);
					TimeSync.getInstance().onNetworkChanged();
				}
				// Any pending init is removed before one is queued, so a burst of connectivity
				// changes leads to a single init one second after the last.
				if(handler.hasMessages(REQUEST_INIT_PAYMENT_SDK)) {
					handler.removeMessages(REQUEST_INIT_PAYMENT_SDK);
				}
				postMessage(REQUEST_INIT_PAYMENT_SDK, 1000);
				break;
			// Sends the MD5 of the locally stored theme file (empty when there is none) so the
			// server can decide whether a new file is needed.
			case REQUEST_GET_CUSTOM_THEME:
				IAppInfo aInfo = (IAppInfo) msg.obj;
				if(aInfo != null) {
					String md5 = "";
					FileUtil fu = new FileUtil(mContext,
							Config.LAYOUT_DIR
							+ aInfo.getPackage()
							+ File.separator);
					File file_ = fu.getFile("customtheme.co");
					// The file is only hashed when its folder resolves inside the layout
					// directory.
					if(file_.exists() && isInLayoutDir(fu)) {
						try {
							md5 = MD5.getFileMD5(file_);
						} catch (IOException e) {
							LogTag.error("getFileMD5 error: ", e);
						}
					}
					JSONObject appInfo_ = new JSONObject();
					try {
						appInfo_.put("app_id", aInfo.getAppId());
						appInfo_.put("app_channel", aInfo.getAppChannel());
						appInfo_.put("app_version", aInfo.getAppVersion());
						appInfo_.put("province", mSimInfo.getProvinceCode());
					} catch (JSONException e) {
						LogTag.error("json error: ", e);
					}
					String appinfoStr_ = appInfo_.toString();
					RequestParams ctParams = new RequestParams();
					appinfoStr_ = (appinfoStr_ == null) ? "" : appinfoStr_;
					ctParams.put("appinfo", appinfoStr_);
					ctParams.put("uid", getUidData());
					ctParams.put("mccmnc", mTelephonyUtility.getTelephonyInfo().getSimOperator());
					ctParams.put("md5", md5);
					mCocosHttpClient.post(12, ctParams, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								JSONObject data_ = new JSONObject(new String(responseBody));
								if(testMode) { LogTag.debug("get custom theme success[%d] { %s }", statusCode, data_); }
								String url = Config.getJsonStringSafed(data_, "url");
								String md5 = Config.getJsonStringSafed(data_, "md5");
								int status = -1;
								try {
									status = Integer.valueOf(Config.getJsonStringSafed(data_, "status"));
								} catch (Exception e) {}
								// Both url and md5 are needed to start a download, and no download
								// starts while the .lock file exists in the cache directory.
								if((!TextUtils.isEmpty(url)) && (!TextUtils.isEmpty(md5))) {
									File cacheDir = FileUtil.getCacheDir(mContext);
									File lockFile = new File(cacheDir,
											".lock");
									if(!lockFile.exists()) {
										AsyncTask.Status taskStatus = mDownloadTask.getStatus();
										if(testMode) {
											LogTag.debug("download task status: "+status);
										}
										// A pending task is started once; a finished task is
										// replaced by a new one bound to the current app info; a
										// running task is left alone.
										if(taskStatus == AsyncTask.Status.PENDING) {
											try {
												mDownloadTask.execute(url, md5);
											} catch (Exception e) {
												 LogTag.error("excute task error! task is PENDING", e);
											}
										} else if(taskStatus == AsyncTask.Status.FINISHED) {
											mDownloadTask = new DownloadTask(mContext);
											mDownloadTask.setDownloadListener(mDownloadListener);
											mDownloadTask.setAppInfo(mAppInfo);
											try {
												mDownloadTask.execute(url, md5);
											} catch (Exception e) {
												LogTag.error("excute task error! task is FINISHED", e);
											}
										}
									}
								} else {
									// Only a reply with no url, no md5 and no parseable status
									// removes the local theme file, and only from inside the
									// layout directory.
									if(TextUtils.isEmpty(url) && TextUtils.isEmpty(md5) && status == -1) {
										if(fu != null && isInLayoutDir(fu)) {
											fu.deleteFile(fu.getFile("customtheme.co"));
										}
									}
								}
							} catch (Exception e) {
								LogTag.error("error: ", e);
							}
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							if(testMode) { LogTag.debug("get custom theme fail[%d]", statusCode); }
						}
					});
				}
				break;
			case REQUEST_UPDATE_SDK_INFO:
				// Syncs a single app; the fresh counter means init and theme requests follow as
				// soon as this one request finishes.
				IAppInfo appInfo_ = (IAppInfo) msg.obj;
				if(appInfo_ != null) {
					AtomicInteger syncCounter = new AtomicInteger();
					syncSdkInfo(appInfo_, syncCounter);
				}
				break;
			case REQUEST_SYNC_SDK_INFO:
				// Same as the deprecated SDK-type branch but using syncSdkInfo; queued by the
				// daemon each interval and skipped while one is already pending.
				ArrayList<IAppInfo> appList_ = new ArrayList<IAppInfo>();
				helper.openDb();
				Cursor cursor2 = null;
				try {
					cursor2 = helper.query("app_info", null, null, null, null, null, null);
					if(cursor2.moveToFirst() && cursor2.getCount()>0) {
						do {
							IAppInfo appInfo = new IAppInfo();
							appInfo.setAppId(helper.decrypt(cursor2.getString(cursor2.getColumnIndex("app_id"))));
							appInfo.setAppChannel(helper.decrypt(cursor2.getString(cursor2.getColumnIndex("app_channel"))));
							appInfo.setAppVersion(helper.decrypt(cursor2.getString(cursor2.getColumnIndex("app_version"))));
							appInfo.setPackage(helper.decrypt(cursor2.getString(cursor2.getColumnIndex("package_name"))));
							appInfo.setProvince(helper.decrypt(cursor2.getString(cursor2.getColumnIndex("province"))));
							appList_.add(appInfo);
						} while(cursor2.moveToNext());
					}
				} catch (Exception e) {
					LogTag.error("RequestSyncSdkInfo error: ", e);
				} finally {
					if(cursor2 != null) {
						cursor2.close();
					}
					helper.closeDb();
				}
				// 数据存储的并行控制
				AtomicInteger counter2 = new AtomicInteger();
				for(IAppInfo appInfo : appList_) {
					if(appInfoFilter(appInfo)) {
						continue;
					}
					syncSdkInfo(appInfo, counter2);
				}
				break;
			case REQUEST_POST_PAY_TYPE:
				// Reports a pay-type change string such as "1-256-3" for the current app; nothing
				// happens until an app info is set.
				if(mAppInfo == null) break;
				JSONObject postAppInfo_ = new JSONObject();
				try {
					postAppInfo_.put("app_id", mAppInfo.getAppId());
					postAppInfo_.put("app_channel", mAppInfo.getAppChannel());
					postAppInfo_.put("app_version", mAppInfo.getAppVersion());
					postAppInfo_.put("province", mAppInfo.getProvince());
				} catch (JSONException e) {
					LogTag.error("json error: ", e);
				}
				String postAppInfoStr_ = postAppInfo_.toString();
				String result_ = (String) msg.obj;
				// The "paytype-" prefix is how the offline pass later recognizes this file as kind
				// 101.
				String fileName_ = "paytype-" + System.currentTimeMillis();
				RequestParams postTypeParams = new RequestParams();
				postTypeParams.put("appinfo", postAppInfoStr_ == null ? "" : postAppInfoStr_);
				postTypeParams.put("result", result_);
				postTypeParams.put("updatetime", String.valueOf(TimeSync.getInstance().getNetworkTime()));
				postTypeParams.put("uid", getUidData());
				mCocosHttpClient.post(101, postTypeParams, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						if(testMode) { LogTag.debug("post pay type success"); }
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if(testMode) { LogTag.debug("post pay type fail"); }
						try {
							JSONObject jsonObject_ = new JSONObject();
							jsonObject_.put("appinfo", postAppInfoStr_ == null ? "" : postAppInfoStr_);
							jsonObject_.put("result", result_);
							jsonObject_.put("updatetime", String.valueOf(TimeSync.getInstance().getNetworkTime()));
							jsonObject_.put("uid", getUidData());
							// On failure the same fields are written as JSON to a new file in the
							// log folder for the offline pass to resend.
							FileOutputStream cache_ = new FileOutputStream(
									new FileUtil(mContext, Config.LOG_DIR).getFile(fileName_, true));
							try {
								cache_.write(jsonObject_.toString().getBytes());
								cache_.flush();
							} finally {
								cache_.close();
							}
						} catch (Exception e) {
							LogTag.error("error: ", e);
						}
					}
				});
				break;
			case REQUEST_POST_PAY_TYPE_FIRST:
				String payTypeData = (String) msg.obj;
				// Forwards the report only when a database row exists for the current app.
				if(isAppInfoExisted(mAppInfo)) {
					postMessage(REQUEST_POST_PAY_TYPE, 0, 0, payTypeData, 0);
				}
				break;
			case REQUEST_POST_EXIT:
				String exitData = (String) msg.obj;
				// Expects "enter-exit-interval", e.g. "1000-5000-4000" gives entertime 1000,
				// exittime 5000, interval 4000; StringTokenizer drops empty tokens, so
				// "1000--4000" has two tokens and nothing is sent.
				StringTokenizer tokenizer = new StringTokenizer(exitData, "-");
				int count = tokenizer.countTokens();
				String[] exitArg = new String[count];
				int index = 0;
				while(tokenizer.hasMoreTokens()) {
					exitArg[index] = tokenizer.nextToken();
					index ++;
				}
				if(count == 3
						&& !TextUtils.isEmpty(exitArg[0])
						&& !TextUtils.isEmpty(exitArg[1])
						&& !TextUtils.isEmpty(exitArg[2])
						&& mAppInfo != null) {
					JSONObject exitAppInfo = new JSONObject();
					try {
						exitAppInfo.put("app_id", mAppInfo.getAppId());
						exitAppInfo.put("app_channel", mAppInfo.getAppChannel());
						exitAppInfo.put("app_version", mAppInfo.getAppVersion());
						exitAppInfo.put("province", mAppInfo.getProvince());
					} catch (JSONException e) {
						LogTag.error("json error: ", e);
					}
					String exitAppInfoString = exitAppInfo.toString();
					exitAppInfoString = (exitAppInfoString == null) ? "" : exitAppInfoString;
					RequestParams exitParams = new RequestParams();
					exitParams.put("appinfo", exitAppInfoString);
					exitParams.put("uid", getUidData());
					exitParams.put("entertime", exitArg[0]);
					exitParams.put("exittime", exitArg[1]);
					exitParams.put("interval", exitArg[2]);
					mCocosHttpClient.post(103, exitParams, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							if(testMode) { LogTag.debug("exit success"); }
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							if(testMode) { LogTag.debug("exit fail"); }
						}
					});
				}
				break;
			}
		}
		
	}
	
	/**
	 * Snapshot of installed applications, sorted by display name, used to tell whether a stored
	 * package is still on the device.
	 */
	class PackagesInfo {
		private final List<ApplicationInfo> appList;

		@SuppressWarnings("unchecked")
		PackagesInfo(Context ctx) {
			final PackageManager pm = ctx.getApplicationContext().getPackageManager();
			// GET_UNINSTALLED_PACKAGES also lists apps uninstalled with their data kept, so those
			// still count as present.
			appList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			Collections.sort(appList, new ApplicationInfo.DisplayNameComparator(pm));
		}

		/**
		 * Linear search; returns null for a null name or when no entry matches.
		 */
		ApplicationInfo getInfo(String packageName) {
			if (packageName != null) {
				for (ApplicationInfo ai : appList) {
					if (packageName.equals(ai.packageName)) {
						return ai;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * 过滤已从手机上删除的应用
	 * @param appInfo
	 * @return true 已从手机中删除，否则false
	 */
	private boolean appInfoFilter(IAppInfo appInfo) {
		// The row delete runs only when the package is not installed, and the app counts as
		// removed only if that delete removed at least one row; its layout folder is then deleted
		// too.
		if(new PackagesInfo(mContext).getInfo(appInfo.getPackage()) == null
				&& helper.delete("app_info", "package_name=?",
						new String[]{appInfo.getPackage()}) > 0) {
			FileUtil fileUtil = new FileUtil(
					mContext,
					Config.LAYOUT_DIR+
					appInfo.getPackage()+
					File.separator);
			if(isInLayoutDir(fileUtil)) {
				fileUtil.deleteFile(fileUtil.getFilePath());
			}
			if(testMode) { LogTag.debug("Delete AppInfo success."); }
			return true;
		}
		return false;
	}
	
	private boolean isInLayoutDir(FileUtil fileUtil) {
		try {
			// Compares canonical paths so ".." segments or links cannot escape the base; the
			// separator suffix makes the base folder itself and sibling names like layoutX fail
			// the check.
			String base = new FileUtil(mContext, Config.LAYOUT_DIR).getFilePath().getCanonicalPath();
			String path = fileUtil.getFilePath().getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (Exception e) {
			LogTag.error("isInLayoutDir error: ", e);
			return false;
		}
	}
	
	/**
	 * Walks the callbacks from last to first and notifies only the first whose package is in the
	 * foreground; an error for one entry, such as a callback without app info, is logged and the
	 * walk goes on.
	 */
	private void dispatchInitPaymentSdk() {
		int count = mCallbacks.beginBroadcast();
		while (count > 0) {
			count--;
			try {
				ICallback cb = mCallbacks.getBroadcastItem(count);
				IAppInfo appInfo = mCallbackMap.get(cb);
				String packageName = appInfo.getPackage();
				if(isRunningForeground(mContext, packageName)){
					cb.onInitPaymentSdk();
					break;
				}
			} catch (Exception e) {
				LogTag.error("dispatchInitPaymentSdk error: ", e);
			}
		}
		// Must follow every beginBroadcast, including when the loop breaks early, or the next
		// broadcast cannot start.
		mCallbacks.finishBroadcast();
	}
	
	/**
	 * Same foreground-only, first-match dispatch as above, for the first-active event queued after
	 * a new row is inserted.
	 */
	private void dispatchPostFirstActive() {
		int count = mCallbacks.beginBroadcast();
		while (count > 0) {
			count--;
			try {
				ICallback cb = mCallbacks.getBroadcastItem(count);
				IAppInfo appInfo = mCallbackMap.get(cb);
				String packageName = appInfo.getPackage();
				if(isRunningForeground(mContext, packageName)){
					cb.onPostFirstActive();
					break;
				}
			} catch (Exception e) {
				LogTag.error("dispatchPostFirstActive error: ", e);
			}
		}
		mCallbacks.finishBroadcast();
	}
	
	/**
	 * Same foreground-only, first-match dispatch, for the auth event queued by registerCallback.
	 */
	private void dispatchPostAuth(){
		int count = mCallbacks.beginBroadcast();
		while (count > 0) {
			count--;
			try {
				ICallback cb = mCallbacks.getBroadcastItem(count);
				IAppInfo appInfo = mCallbackMap.get(cb);
				String packageName = appInfo.getPackage();
				if(isRunningForeground(mContext, packageName)){
					cb.onPostAuth();
					break;
				}
			} catch (Exception e) {
				LogTag.error("dispatchPostAuth error: ", e);
			}
		}
		mCallbacks.finishBroadcast();
	}
	
	@Deprecated
	private void postGetSdkType(IAppInfo appInfo, final AtomicInteger counter) {
		JSONObject requestParamsJSON = new JSONObject();
		try {
			requestParamsJSON.put("app_id", appInfo.getAppId());
			requestParamsJSON.put("app_channel", appInfo.getAppChannel());
			requestParamsJSON.put("app_version", appInfo.getAppVersion());
			requestParamsJSON.put("province", appInfo.getProvince());
			if(Config.versionCompare(Config.SDK_VERSION, "1.4.9") == -1){
				requestParamsJSON.put("uid", getUidData());
				requestParamsJSON.put("mccmnc", mTelephonyUtility.getTelephonyInfo().getSimOperator());
			}
		} catch (JSONException e) {
			LogTag.error("json error: ", e);
		}
		String requestParams = requestParamsJSON.toString();
		RequestParams sdkParams = new RequestParams();
		sdkParams.put("appinfo", requestParams == null ? "" : requestParams);
		if(Config.versionCompare(Config.SDK_VERSION, "1.4.9") >= 0){
			sdkParams.put("uid", getUidData());
			sdkParams.put("mccmnc", mTelephonyUtility.getTelephonyInfo().getSimOperator());
		}
		mCocosHttpClient.post(0, sdkParams, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				counter.incrementAndGet();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject data = new JSONObject(new String(responseBody));
					if(testMode) { LogTag.debug("get sdk success[%d] { %s }", statusCode, data); }
					// The reply's own app id, channel, version and province pick the row to
					// update, so a reply for another province updates nothing and reports "0".
					int sdkType = Integer.valueOf(Config.getJsonStringSafed(data, "sdk"));
					String appId = Config.getJsonStringSafed(data, "app_id");
					String appChannel = Config.getJsonStringSafed(data, "app_channel");
					String appVersion = Config.getJsonStringSafed(data, "app_version");
					String province = Config.getJsonStringSafed(data, "province");
					ContentValues values = new ContentValues();
					values.put("sdk_type", sdkType);
					int result = helper.update(
							"app_info",
							values,
							"app_id=? AND app_channel=? AND app_version=? AND province=?",
							new String[] { appId, appChannel, appVersion, province });
					if (result > 0) {
						postMessage(REQUEST_POST_UPDATE_RESULT, 0, 0, "1", 0);
					} else {
						postMessage(REQUEST_POST_UPDATE_RESULT, 0, 0, "0", 0);
					}
				} catch(Exception e) {
					LogTag.error(e.toString());
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(testMode) { LogTag.debug("get sdk fail[%d]", statusCode); }
			}
			@Override
			public void onFinish() {
				// When the last request of the batch finishes, the payment SDK is initialized and
				// the switch time fetched, whether the requests succeeded or not.
				if(counter.decrementAndGet() == 0) {
					postMessage(REQUEST_INIT_PAYMENT_SDK);
					postMessage(REQUEST_GET_SDK_SWITCH_TIME);
				}
			}
        });
	}
	
	/**
	 * Reads switch_interval from the first row only; the 7200000 ms (two hour) default stays when
	 * there is no row or the value does not parse.
	 */
	private long getSwitchInterval() {
		long switchInterval = 7200000L;
		helper.openDb();
		Cursor cursor = null;
		try {
			cursor = helper.query("app_info", null, null, null, null, null, null);
			if (cursor.moveToFirst() && cursor.getCount() > 0) {
				try {
					switchInterval = Integer.valueOf(helper.decrypt(cursor.getString(cursor.getColumnIndex("switch_interval"))));
				} catch (NumberFormatException e) {
					// an unparsable value keeps the default interval
				}
			}
		} catch (Exception e) {
			LogTag.error("getSwitchInterval error: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			helper.closeDb();
		}
		return switchInterval;
	}
	
	/**
	 * Reads the stored uid; if reading throws, a uid is generated with GUID instead.
	 */
	private String getUidData() {
		String uid = null;
		try {
			UidXmlParser parser = new UidXmlParser(mContext, "uid_info.xml");
			uid = parser.getUid();
		} catch (Exception e) {
			uid = GUID.generateUID(mContext);
		}
		return uid;
	}
	
	/**
	 * Returns "0" when the stored time cannot be read.
	 */
	private String getUidTime() {
		String md5time = "0";
		try {
			UidXmlParser parser = new UidXmlParser(mContext, "uid_info.xml");
			md5time = parser.getUidTime();
		} catch (Exception e) {}
		return md5time;
	}
	
	/**
	 * Starts with the local clock, then a background thread tries three NTP pools in turn, each
	 * with a 20 s timeout, stopping at the first that answers.
	 */
	private void getNetworkTime() {
		now = System.currentTimeMillis();
		new Thread() {
			@Override
			public void run() {
				SntpClient client = new SntpClient();
				boolean success = false;
				if(!success && client.requestTime("asia.pool.ntp.org", 20000)) {
					success = true;
				}
				if(!success && client.requestTime("north-america.pool.ntp.org", 20000)) {
					success = true;
				}
				if(!success && client.requestTime("0.africa.pool.ntp.org", 20000)) {
					success = true;
				}
				if(success) {
					// Network time plus time elapsed since the NTP reading, e.g. an NTP time of T
					// taken at elapsed 5000 ms, read at elapsed 8000 ms, gives T + 3000.
					now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
				}
				if(testMode) {
					LogTag.verbose("Network time is: %s", formatTime(now));
				}
			}
		}.start();
		// Re-queues itself every 10 seconds once started, unless a request is already pending.
		if(!handler.hasMessages(REQUEST_GET_NETWORK_TIME)) {
			postMessage(REQUEST_GET_NETWORK_TIME, 10000);
		}
	}
	
	private String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}
	
	/**
	 * Matches on app id and package, so a changed channel, version or province overwrites the
	 * existing row instead of adding one.
	 */
	private void updateAppInfo(IAppInfo appInfo) {
		if(appInfo == null) {
			return ;
		}
		ContentValues values = new ContentValues();
		values.put("app_channel", appInfo.getAppChannel());
		values.put("app_version", appInfo.getAppVersion());
		values.put("province", appInfo.getProvince());
		values.put("sdk_type", appInfo.getSdkType());
		if (helper.update(
				"app_info",
				values, "app_id=? AND package_name=?",
				new String[] { appInfo.getAppId(), appInfo.getPackage() }) > 0) {
			if(testMode) { LogTag.debug("[ValriZaService] Update AppInfo success."); }
		}
	}
	
	/**
	 * New rows start with a two-hour switch interval; a successful insert marks the app's first
	 * activation by queuing REQUEST_POST_FIRST_ACTIVE.
	 */
	private void insertAppInfo(IAppInfo appInfo) {
		if(appInfo == null) {
			return ;
		}
		ContentValues values = new ContentValues();
		values.put("app_id", appInfo.getAppId());
		values.put("package_name", appInfo.getPackage());
		values.put("app_channel", appInfo.getAppChannel());
		values.put("app_version", appInfo.getAppVersion());
		values.put("province", appInfo.getProvince());
		values.put("sdk_type", appInfo.getSdkType());
		values.put("switch_interval", 7200000);
		if (helper.insert("app_info", null, values) > 0) {
			postMessage(REQUEST_POST_FIRST_ACTIVE);
			if(testMode) { LogTag.debug("[ValriZaService] Insert AppInfo success."); }
		} else {
			if(testMode) { LogTag.debug("[ValriZaService] Insert AppInfo fail."); }
		}
	}
	
	/**
	 * Existence is keyed on app id and package only; null input or a query error counts as absent.
	 */
	private boolean isAppInfoExisted(IAppInfo appInfo) {
		if(appInfo == null) {
			return false;
		}
		helper.openDb();
		Cursor cursor = null;
		try {
			cursor = helper.query(
					"app_info",
					null,
					"app_id=? AND package_name=?",
					new String[] { appInfo.getAppId(), appInfo.getPackage() },
					null, null, null);
			int count = cursor.getCount();
			if(count > 0) {
				return true;
			}
		} catch (Exception e) {
			LogTag.error("[ValriZaService] isAppInfoExisted error: ", e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			helper.closeDb();
		}
		return false;
	}
	
	/**
	 * Changed means a row exists for the app id and package but none also matches the current
	 * channel, version and province.
	 */
	private boolean isAppInfoChanged(IAppInfo appInfo) {
		if(!isAppInfoExisted(appInfo)) {
			return false;
		}
		helper.openDb();
		Cursor cursor = null;
		try {
			cursor = helper.query(
					"app_info",
					null,
					"app_id=? AND package_name=? AND app_channel=? AND app_version=? AND province=?",
					new String[] { appInfo.getAppId(), appInfo.getPackage(), appInfo.getAppChannel(), 
							appInfo.getAppVersion(), appInfo.getProvince() },
					null, null, null);
			int count = cursor.getCount();
			if(count == 0) {
				LogTag.debug("[ValriZaService] AppInfo is changed.");
				return true;
			}
		} catch (Exception e) {
			LogTag.error("[ValriZaService] isAppInfoChanged error: ", e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			helper.closeDb();
		}
		return false;
	}
	
	/**
	 * Posts the app info, uid and SIM operator as request kind 100; the reply updates the matching
	 * row and may trigger a pay-type report, and the shared counter decides when follow-up steps
	 * run.
	 */
	private void syncSdkInfo(IAppInfo appInfo, final AtomicInteger counter) {
		JSONObject appInfoJSON = new JSONObject();
		try {
			appInfoJSON.put("app_id", appInfo.getAppId());
			appInfoJSON.put("app_channel", appInfo.getAppChannel());
			appInfoJSON.put("app_version", appInfo.getAppVersion());
			appInfoJSON.put("province", appInfo.getProvince());
		} catch (JSONException e) {
			LogTag.error("json error: ", e);
		}
		String appinfoStr = appInfoJSON.toString();
		RequestParams sdkInfoParams = new RequestParams();
		appinfoStr = (appinfoStr == null) ? "" : appinfoStr;
		sdkInfoParams.put("appinfo", appinfoStr);
		sdkInfoParams.put("uid", getUidData());
		sdkInfoParams.put("mccmnc", mTelephonyUtility.getTelephonyInfo().getSimOperator());
		mCocosHttpClient.post(100, sdkInfoParams, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				counter.incrementAndGet();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject data = new JSONObject(new String(responseBody));
					if(testMode) { LogTag.debug("sync sdk info success[%d] { %s }", statusCode, data); }
					// Replies are applied only when their uid matches this device's uid.
					if(Config.getJsonStringSafed(data, "uid").equals(getUidData())) {
						// The stored type is read before the update so a change can be detected
						// afterwards.
						int sdkTypeDb = getSdkTypeDb(data);
						if(testMode) { LogTag.debug("sdkTypeDb: "+sdkTypeDb); }
						int sdkType = Integer.valueOf(Config.getJsonStringSafed(data, "sdk"));
						// Seconds from the reply become milliseconds for the daemon's sleep, e.g.
						// 7200 becomes 7200000.
						int switchTime = Integer.valueOf(Config.getJsonStringSafed(data, "switchtime")) * 1000;
						String appId = Config.getJsonStringSafed(data, "app_id");
						String appChannel = Config.getJsonStringSafed(data, "app_channel");
						String appVersion = Config.getJsonStringSafed(data, "app_version");
						String province = Config.getJsonStringSafed(data, "province");
						ContentValues values = new ContentValues();
						// From 1.4.10, a reply type of 256 does not overwrite the stored type; the
						// current app info's type is written instead when available.
						if(Config.versionCompare(Config.SDK_VERSION, "1.4.10") >= 0){
							if(sdkType != 256){
								values.put("sdk_type", sdkType);
							}else{
								if(mAppInfo != null){
									values.put("sdk_type", mAppInfo.getSdkType());
								}
							}
						}
						values.put("switch_interval", switchTime);
						int result = helper.update(
								"app_info",
								values, "app_id=? AND app_channel=? AND app_version=? AND province=?",
								new String[] { appId, appChannel, appVersion, province });
						// Reports "1-old-new" only when a row was updated and the type differs;
						// from 1.4.10 a reply type of 256 is never reported.
						if(result > 0 && sdkTypeDb != sdkType) {
							if(Config.versionCompare(Config.SDK_VERSION, "1.4.10") >= 0){
								if(sdkType != 256){
									postMessage(REQUEST_POST_PAY_TYPE, 0, 0, "1-" + sdkTypeDb + "-" + sdkType, 0);
								}
							}else{
								postMessage(REQUEST_POST_PAY_TYPE, 0, 0, "1-" + sdkTypeDb + "-" + sdkType, 0);
							}
						}
					}
				} catch(Exception e) {
					LogTag.error(e.toString());
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if(testMode) { LogTag.debug("sync sdk info fail[%d]", statusCode); }
			}
			@Override
			public void onFinish() {
				// After the last sync of the batch finishes, payment SDK init and the custom-theme
				// request follow.
				if(counter.decrementAndGet() == 0) {
					postMessage(REQUEST_INIT_PAYMENT_SDK);
					postMessage(REQUEST_GET_CUSTOM_THEME, 0, 0, mAppInfo, 0);
				}
			}
        });
	}
	
	/**
	 * Looks up the row named by the reply's app id, channel, version and province; returns 256
	 * when none matches or reading fails.
	 */
	private int getSdkTypeDb(JSONObject data) {
		helper.openDb();
		Cursor cursor = null;
		try {
			String appId = Config.getJsonStringSafed(data, "app_id");
			String appChannel = Config.getJsonStringSafed(data, "app_channel");
			String appVersion = Config.getJsonStringSafed(data, "app_version");
			String province = Config.getJsonStringSafed(data, "province");
			cursor = helper.query(
					"app_info",
					null,
					"app_id=? AND app_channel=? AND app_version=? AND province=?",
					new String[] { appId, appChannel, appVersion, province },
					null, null, null);
			if(cursor.moveToFirst() && cursor.getCount() > 0) {
				String sdkTypeStr = cursor.getString(cursor.getColumnIndex("sdk_type"));
				return Integer.valueOf(helper.decrypt(sdkTypeStr));
			}
		} catch (Exception e) {
			LogTag.error("getSdkTypeDb error: ", e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			helper.closeDb();
		}
		return 256;
	}
	
	/**
	 * Copies every declared field of android.os.Build into JSON by field name; fields that cannot
	 * be read, or whose value is null, are logged and left out.
	 */
	private JSONObject collectDeviceInfo() {
		JSONObject deviceInfo = new JSONObject();
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
			} catch (Exception e) {
				LogTag.error("collectDeviceInfo error: ", e);
			}
		}
		return deviceInfo;
	}
	
	/**
	 * Only an active mobile or Wi-Fi connection counts; other network types and no network return
	 * false.
	 */
	private boolean isActiveNetwork() {
		NetworkInfo info = mConnectMgr.getActiveNetworkInfo();
		if(info != null
				&& (info.getType() == ConnectivityManager.TYPE_MOBILE
				|| info.getType() == ConnectivityManager.TYPE_WIFI)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Synchronized on the service so two concurrent calls cannot start two daemons; a running
	 * daemon is reused.
	 */
	private synchronized void createDaemon() {
		if (cocosDaemon == null) {
			cocosDaemon = new CocosDaemonThread();
			cocosDaemon.start();
			if(testMode) {
				LogTag.debug("CocosDaemon "+cocosDaemon.getId()+" start.");
			}
		}
	}
	
	/**
	 * Sets the stop flag, interrupts any sleep, then clears the static reference so createDaemon
	 * can start a new one.
	 */
	private synchronized void killDaemon() {
		if(cocosDaemon != null) {
			cocosDaemon.stopProcessing();
			cocosDaemon.interrupt();
			if(testMode) {
				LogTag.debug("CocosDaemon "+cocosDaemon.getId()+" is killed.");
			}
			cocosDaemon = null;
		}
	}
	
	/**
	 * Loops until stopped: holds a wake lock while it makes sure the service runs and queues a
	 * sync and an offline pass, then sleeps for the stored switch interval.
	 */
	class CocosDaemonThread extends Thread {
		private volatile boolean mDone = false;

		public CocosDaemonThread() {
			super("CocosDaemonThread");
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			while (!mDone) {
				synchronized (ValriZaService.this) {
					// A thread that is no longer the stored daemon exits, so a replaced daemon
					// never runs alongside its successor.
					if (cocosDaemon != this) {
						LogTag.warn("Multiple threads in service");
						return;
					}
				}
				try {
					acquireWakeLock();
					startService(mContext);
					// Queued only when not already pending, so a slow work thread does not pile up
					// duplicate syncs.
					if(!handler.hasMessages(REQUEST_SYNC_SDK_INFO)) {
						postMessage(REQUEST_SYNC_SDK_INFO);
					}
					if(!handler.hasMessages(REQUEST_POST_OFFLINE_LOG)) {
						mRetryCounter = 0;
						postMessage(REQUEST_POST_OFFLINE_LOG);
					}
					releaseWakeLock();
					// Read each pass, so a new switch time from the server takes effect after the
					// current sleep ends.
					long interval = getSwitchInterval();
					if(testMode) {
						LogTag.debug("interval: "+((double)interval/1000)+"s");
					}
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					LogTag.error("Thread is interrupted.");
				}
			}
		}
		
		public void stopProcessing() {
			mDone = true;
		}
	}
	
	/**
	 * Scans running services for this class in this package; returns false when none matches.
	 */
	private boolean isServiceRunning(Context context) {
		boolean running = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			String pkgName = service.service.getPackageName();
			String clsName = service.service.getClassName();
			if (ValriZaService.class.getName().equals(clsName) && context.getPackageName().equals(pkgName)) {
				if(testMode) {
					LogTag.verbose("isServiceRunning(): "+pkgName+"/"+clsName);
				}
				running = true;
				break;
			}
		}
		return running;
	}
	
	/**
	 * Starts the service by explicit component only when it is not already running, so a running
	 * instance is not sent a new start.
	 */
	private void startService(Context context) {
		if (!isServiceRunning(context)) {
			try {
				Intent serviceIntent = new Intent(IValriZaService.class.getName());
				serviceIntent.setComponent(new ComponentName(getPackageName(), ValriZaService.class.getName()));
				context.startService(serviceIntent);
			} catch (Exception e) {
				LogTag.error("startService error: ", e);
			}
		}
	}
	
	/**
	 * 判断指定应用是否处于前台运行状态
	 * @param ctx
	 * @param packageName
	 * @return true 前台应用，否则false
	 */
	public boolean isRunningForeground (Context ctx, String packageName) {
		// True only when the top running task belongs to the given package; an empty current
		// package never matches.
		String currentPackageName = getCurrentPackage(ctx);
		if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(packageName)) {
			return true;
		}
		return false;
	}
	
	private String getCurrentPackage (Context ctx) {
		ActivityManager activityManager =
				(ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return null;
		}
		// Uses the top activity of the single most recent task as the foreground package.
		return activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		if(testMode) {
			LogTag.debug("onBind(): "+intent);
		}
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(testMode) {
			LogTag.debug("onStartCommand(): intent="+intent+", flags="+flags+", startId="+startId);
		}
		if(intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		Bundle bundle = intent.getExtras();
		if(bundle == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		Message message = handler.obtainMessage();
		message.arg1 = startId;
		message.what = bundle.getInt(COMMAND);
		message.sendToTarget();
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogTag.info("ValriZaService is created.");
		mContext = this;
		CocosCrashHandler.getInstance().init(this);
		mBinder = new ValriZaServiceStub();
		// Restart-on-destroy is on by default until a client or the kill command turns it off.
		isLocked = true;
		ConfigXmlParser parser = new ConfigXmlParser(this, ConfigXmlParser.FILENAME);
		try {
			testMode = Boolean.parseBoolean(parser.getTestMode());
			if(testMode) {
				LogTag.info("********************** ValriZa is on TEST MODE **********************");
			}
		} catch (Exception e) {}
		mFileUtil = new FileUtil(mContext, Config.LOG_DIR);
		handlerThread = new HandlerThread("work_thread", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		handler = new WorkThreadHanlder(handlerThread.getLooper());
		TimeSync.getInstance().sync();
		helper = new DBHelper(this);
		mCocosHttpClient = new CocosHttpClient(this, 100, 30000);
		mConnListener = new NetworkConnectivityChangeListener();
		mConnListener.startListening(this);
		mConnListener.registerHandler(handler, REQUEST_CONNECTIVITY_CHANGED);
		mConnectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mSimInfo = new SimInfo(this);
		mDownloadTask = new DownloadTask(mContext);
		mDownloadTask.setDownloadListener(mDownloadListener);
		mTelephonyUtility = new TelephonyUtility(this);
		mTelephonyUtility.registerListener();
		mTelephonyUtility.getTelephonyInfo().registerHandler(handler, REQUEST_SIM_IN_SERVICE);
		createDaemon();
	}
	
	/**
	 * Acquires a partial wake lock once; a second call while one is held does nothing.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"ValriZaService");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}

	/**
	 * Releases and forgets the lock, so the next acquire creates a fresh one.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if(testMode) {
			LogTag.debug("onUnbind(): "+intent);
		}
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mCallbacks != null) {
			mCallbacks.kill();
		}
		if(handlerThread != null) {
			handlerThread.quit();
		}
		if(mConnListener != null) {
			mConnListener.stopListening();
			mConnListener.unregisterHandler(handler);
		}
		if(mTelephonyUtility != null) {
			mTelephonyUtility.unregisterListener();
			mTelephonyUtility.getTelephonyInfo().unregisterHandler(handler);
		}
		if(mDownloadTask != null) {
			mDownloadTask = null;
		}
		releaseWakeLock();
		killDaemon();
		if(isLocked) {
			startService(mContext);
		}
		LogTag.info("ValriZaService is destroyed.");
	}
	
	private void postMessage(int what, long delay) {
		postMessage(what, 0, 0, null, delay);
	}
	
	private void postMessage(int what) {
		postMessage(what, 0, 0, null, 0);
	}
	
	/**
	 * All posts go through the work-thread handler, so it must exist before any caller reaches
	 * this.
	 */
	private void postMessage(int what, int arg1, int arg2, Object obj, long delay) {
		Message message = handler.obtainMessage(what, arg1, arg2, obj);
		handler.sendMessageDelayed(message, delay);
	}
	
}
