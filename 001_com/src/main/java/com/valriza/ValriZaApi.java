/*
 * Holds, as a process-wide singleton, the parts init builds, and hands them to plugins and
 * managers through the CocosInterface methods. Much behaviour depends on whether the bound service
 * is connected. mService is set in onServiceConnected and cleared on disconnect or in onDestroy.
 * getUid, getPaymentSdkType and getNetworkTS ask the service first and fall back to local sources.
 * Service callbacks either hop to the main-thread handler or become log frames sent back to the
 * service. Most methods dereference fields that init sets, so init must run first.
 */
package com.valriza;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;

import com.valriza.event.EventHandler;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.framework.CocosPluginEntry;
import com.valriza.framework.CocosPluginManager;
import com.valriza.gui.SkinManager;
import com.valriza.payment.ExitCallback;
import com.valriza.payment.PaymentCallback;
import com.valriza.payment.PaymentManager;
import com.valriza.util.TimeSync;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: a game calls init from its Activity, then pay and exit, and forwards its
 * lifecycle. init builds the SDK's parts and joins them, and binds ValriZaService.
 */
public class ValriZaApi implements CocosInterface {
	private static ValriZaApi sInstance;

	private Activity mActivity;
	private ValriZaCallback mCallback;
	private boolean mTestMode;
	private ItemMapping mItemMapper;
	private CocosHttpClient mHttpClient;
	private ExecutorService mThreadPool;
	private PaymentManager mPaymentManager;
	private CocosPluginManager mPluginManager;
	private TelephonyInfo mTelephonyInfo;
	private IAppInfo mAppInfo;
	private IValriZaService mService;
	private CocosPlugin mActivityResultPlugin;
	private Handler mHandler;
	private Dialog mSplashDialog;
	/**
	 * Time of init in ms. exit reports it together with the exit time and their difference.
	 */
	private long mEnterTime;

	private final ICallback.Stub mServiceCallback = new ICallback.Stub() {
		@Override
		public void onInitPaymentSdk() {
			// Posted rather than run directly, so plugin startup happens on the main looper
			// whatever thread the service calls from. Being non-urgent with zero delay, it queues
			// behind pending work.
			postMessage(new Runnable() {
				public void run() {
					mPluginManager.startupPlugins(false, getPaymentSdkType());
				}
			}, false, 0);
		}

		@Override
		public void onPostFirstActive() {
			// postFrame drops the frame if the service has disconnected by now.
			postFrame(9, deviceFrame());
		}

		@Override
		public void onPostAuth() {
			postFrame(7, deviceFrame());
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// asInterface gives the local object when the service is in this process, else a
			// proxy.
			mService = IValriZaService.Stub.asInterface(binder);
			try {
				// mAppInfo is complete here because init fills it before calling bindService.
				mService.registerCallback(mServiceCallback, mAppInfo);
				mService.setCkSdkVersion(Config.SDK_VERSION);
			} catch (RemoteException e) {
				LogTag.error("register callback error: ", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the reference is cleared; the binding stays, so when the system reconnects,
			// onServiceConnected registers the callback again.
			mService = null;
		}
	};

	/**
	 * Created lazily under the class lock; init must still be called before use.
	 */
	public static synchronized ValriZaApi getInstance() {
		if (sInstance == null) {
			sInstance = new ValriZaApi();
		}
		return sInstance;
	}

	private ValriZaApi() {
	}

	/**
	 * Called once from the game's Activity, on its main thread.
	 */
	public void init(Activity activity, ValriZaCallback callback) {
		mActivity = activity;
		mCallback = callback;
		mEnterTime = System.currentTimeMillis();
		mHandler = new Handler(Looper.getMainLooper());
		// True only when the config's testMode parses as "true", ignoring case. Anything else,
		// including a missing value, gives false.
		mTestMode = Boolean.parseBoolean(new ConfigXmlParser(activity, ConfigXmlParser.FILENAME).getTestMode());
		// A missing or unparsable item table is logged, not thrown. mItemMapper then stays null
		// and the identity fields stay unset, so getItemMapper callers must handle null.
		try {
			InputStream is = activity.getAssets().open(Config.ITEM_MAPPER);
			mItemMapper = new ItemMapping(is);
		} catch (Exception e) {
			LogTag.error("load " + Config.ITEM_MAPPER + " error: ", e);
		}
		mTelephonyInfo = new TelephonyInfo(activity);
		mAppInfo = new IAppInfo();
		mAppInfo.setPackage(activity.getPackageName());
		mAppInfo.setProvince(new SimInfo(activity).getProvinceCode());
		if (mItemMapper != null) {
			mAppInfo.setAppId(mItemMapper.getAppID());
			mAppInfo.setAppName(mItemMapper.getAppName());
			mAppInfo.setAppChannel(mItemMapper.getChannelID());
			mAppInfo.setAppVersion(mItemMapper.getAppVer());
		}
		mHttpClient = new CocosHttpClient(activity, 10, 30000);
		mThreadPool = Executors.newCachedThreadPool();
		// The payment manager, event handler, crash handler and plugin manager each receive this
		// object. The fields they may read through it, such as activity, HTTP client, thread pool
		// and telephony info, are therefore set above first.
		mPaymentManager = PaymentManager.make(this);
		mPaymentManager.registerSmsReceiver();
		EventHandler.getInstance().initialize(this);
		CocosCrashHandler.getInstance().init(this);
		SkinManager.getInstance().reLoadSkin(activity);
		mPluginManager = new CocosPluginManager(this);
		mPluginManager.init(false);
		mPluginManager.initPlugins();
		// The service is started as well as bound, so it keeps running after onDestroy unbinds.
		Intent intent = new Intent(activity, ValriZaService.class);
		activity.startService(intent);
		activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mPluginManager.postMessage("splashscreen", "show");
	}

	public void pay(String payCode, PaymentCallback callback) {
		mPaymentManager.pay(this, payCode, callback);
	}

	/**
	 * The plugin of the current type takes the exit; when none does, the SDK confirms it itself.
	 */
	public void exit(ExitCallback callback) {
		// The exit report is "enter-exit-duration" in ms: entered at 1000 and exiting at 61000
		// gives "1000-61000-60000". It is sent only while the service is connected; plugins get
		// the exit message either way.
		long exitTime = System.currentTimeMillis();
		if (mService != null) {
			try {
				mService.sendMessage(ValriZaService.REQUEST_POST_EXIT,
						mEnterTime + "-" + exitTime + "-" + (exitTime - mEnterTime), 0);
			} catch (RemoteException e) {
				LogTag.error("post exit error: ", e);
			}
		}
		mPluginManager.postMessage("exit", callback);
	}

	/**
	 * Matches the operator code against each entry's mccmnc by substring. A matching default entry
	 * wins, else the first matching entry, else 0x100. For example, "12345" matches an entry whose
	 * mccmnc is "12345,12346". Among several matches, the winner depends on the map's iteration
	 * order.
	 */
	public int getDefaultPaymentSdk(String mccmnc) {
		if (mPluginManager == null || TextUtils.isEmpty(mccmnc)) {
			return 0x100;
		}
		for (CocosPluginEntry entry : mPluginManager.getEntries().values()) {
			if (entry.isDefault && entry.mccmnc != null && entry.mccmnc.contains(mccmnc)) {
				return entry.type;
			}
		}
		for (CocosPluginEntry entry : mPluginManager.getEntries().values()) {
			if (entry.mccmnc != null && entry.mccmnc.contains(mccmnc)) {
				return entry.type;
			}
		}
		return 0x100;
	}

	public void doPostSDKSwitchResult(String result) {
		if (mService != null) {
			try {
				mService.postSdkSwitch(result);
			} catch (RemoteException e) {
				LogTag.error("post sdk switch error: ", e);
			}
		}
	}

	/**
	 * Builds the base frame for log codes 9, 7 and 5, with appinfo, deviceinfo and siminfo
	 * objects. A JSONException stops filling at the failing put, and the partly filled frame is
	 * still returned.
	 */
	private JSONObject deviceFrame() {
		JSONObject frame = new JSONObject();
		try {
			AppInfo app = new AppInfo(this);
			frame.put("appinfo", new JSONObject().put("sdkver", app.getSDKVer())
					.put("appid", app.getAppID()).put("appname", app.getAppName())
					.put("appver", app.getAppVer()).put("channel", app.getAppChannel())
					.put("package", app.getPackgeName()));
			DeviceInfo device = new DeviceInfo(mActivity);
			// getUid may call the service over IPC, or fall back to the stored or a newly made
			// uid.
			frame.put("deviceinfo", new JSONObject().put("uid", getUid())
					.put("imei", device.getImei()).put("androidid", device.getAndroidID())
					.put("mac", device.getMac()).put("osver", device.getOSVer())
					.put("device", device.getDeviceName()).put("root", device.getRootStatus()));
			SimInfo sim = new SimInfo(mActivity);
			frame.put("siminfo", new JSONObject().put("imsi", sim.getImsi())
					.put("iccid", sim.getIccId()).put("mcc", sim.getMcc()).put("mnc", sim.getMnc())
					.put("province", sim.getProvinceCode()).put("simtype", sim.getSimType())
					.put("nettype", sim.getNetType()).put("roam", sim.getRoam()));
		} catch (JSONException e) {
			LogTag.error("json error: ", e);
		}
		return frame;
	}

	/**
	 * With no connected service the frame is dropped; there is no queue or retry.
	 */
	private void postFrame(int what, JSONObject frame) {
		if (mService != null) {
			try {
				mService.postLog(what, frame.toString());
			} catch (RemoteException e) {
				LogTag.error("post log error: ", e);
			}
		}
	}

	@Override
	public void postLog() {
		// Payment log with code 5: the device frame plus a payinfo object read from PayInfo.
		JSONObject frame = deviceFrame();
		PayInfo pay = new PayInfo(this);
		try {
			frame.put("payinfo", new JSONObject().put("paycode", pay.getPayCode())
					.put("paytype", pay.getPayType()).put("paychannel", pay.getPayChannel())
					.put("channelnum", pay.getPayChannelNum()).put("result", pay.getPayResult())
					.put("reason", pay.getPayResultParam()).put("paytime", pay.getPayTime())
					.put("resulttime", pay.getPayResultTime()).put("ok", pay.getPayOkButtonStatus())
					.put("cancel", pay.getPayCancelButtonStatus()).put("monthly", pay.getMonthly())
					.put("theme", pay.getCustomThemeVersion()).put("orderid", pay.getCustomOrderId())
					.put("net", pay.getRecordNetStatus()).put("time", pay.getRecordTime()));
		} catch (JSONException e) {
			LogTag.error("json error: ", e);
		}
		postFrame(5, frame);
	}

	@Override
	public Activity getActivity() {
		return mActivity;
	}

	@Override
	public CocosHttpClient getHttpClient() {
		return mHttpClient;
	}

	@Override
	public PaymentManager getPaymentManager() {
		return mPaymentManager;
	}

	@Override
	public ExecutorService getThreadPool() {
		return mThreadPool;
	}

	@Override
	public boolean inServiceState() {
		return mTelephonyInfo.isSimInService();
	}

	@Override
	public boolean inTestMode() {
		return mTestMode;
	}

	@Override
	public boolean isActiveNetwork() {
		// Only a connected mobile or Wi-Fi network counts; other connected network types give
		// false.
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_MOBILE
				|| info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	@Override
	public boolean isSecurityServiceRunning() {
		return mService != null;
	}

	@Override
	public CocosPluginManager getPluginManager() {
		return mPluginManager;
	}

	@Override
	public String getUid() {
		// The service's uid comes first. When disconnected or the call fails, GUID reads
		// uid_info.xml or makes and stores a new uid.
		if (mService != null) {
			try {
				return mService.getUid();
			} catch (RemoteException e) {
				LogTag.error("get uid error: ", e);
			}
		}
		return GUID.generateUID(mActivity);
	}

	@Override
	public String getOperator() {
		return mTelephonyInfo.getSimOperator();
	}

	/**
	 * "type|operator" while the SIM is in service, else null.
	 */
	@Override
	public String getFilter() {
		// For example, type 5 with operator "12345" gives "5|12345".
		if (!inServiceState()) {
			return null;
		}
		return getPaymentSdkType() + "|" + getOperator();
	}

	@Override
	public IAppInfo getAppInfo() {
		return mAppInfo;
	}

	@Override
	public ItemMapping getItemMapper() {
		return mItemMapper;
	}

	@Override
	public ValriZaCallback getCallback() {
		return mCallback;
	}

	/**
	 * The type the service holds for this app, else the default plugin for the SIM's mccmnc.
	 */
	@Override
	public int getPaymentSdkType() {
		// 0x100 means no type. A service answer equal to it, or a failed or absent service, leads
		// to the SIM-based default.
		int type = 0x100;
		if (mService != null) {
			try {
				type = mService.getPaymentSdkType(mAppInfo);
			} catch (RemoteException e) {
				LogTag.error("get payment sdk type error: ", e);
			}
		}
		if (type == 0x100) {
			// An empty operator makes getDefaultPaymentSdk return 0x100 at once.
			type = getDefaultPaymentSdk(getOperator());
		}
		return type;
	}

	@Override
	public void onDestroy() {
		mPluginManager.onDestroy();
		mPaymentManager.unregisterSmsReceiver();
		if (mService != null) {
			try {
				mService.unregisterCallback(mServiceCallback);
			} catch (RemoteException e) {
				LogTag.error("unregister callback error: ", e);
			}
			mActivity.unbindService(mConnection);
			// onServiceDisconnected is not called for an unbind, so the reference is cleared by
			// hand.
			mService = null;
		}
	}

	@Override
	public void onPause() {
		mPluginManager.onPause(false);
	}

	@Override
	public void onResume() {
		mPluginManager.onResume(false);
	}

	@Override
	public long getNetworkTS() {
		// The service's time comes first, else TimeSync's network time.
		if (mService != null) {
			try {
				return mService.getNetworkTS();
			} catch (RemoteException e) {
				LogTag.error("get network time error: ", e);
			}
		}
		return TimeSync.getInstance().getNetworkTime();
	}

	@Override
	public void startActivityForResult(CocosPlugin plugin, Intent intent, int requestCode) {
		// Only one plugin awaits a result at a time; a second call before the result arrives
		// replaces the first, which then gets nothing.
		mActivityResultPlugin = plugin;
		mActivity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void setActivityResultCallback(CocosPlugin plugin) {
		mActivityResultPlugin = plugin;
	}

	/**
	 * A payment's options are the item's info; the plugin manager reads the pay code from them
	 * too, so it is added here from the payment in progress.
	 */
	@Override
	public boolean exec(int sdkType, String action, Object args, JSONObject input) {
		// An input that already has payCode is left alone, and other actions pass input through
		// unchanged.
		if (Config.ACTION_DO_PAYMENT.equals(action) && input != null && !input.has("payCode")) {
			try {
				input.put("payCode", mPaymentManager.getPayCode());
			} catch (JSONException e) {
				LogTag.error("json error: ", e);
			}
		}
		return mPluginManager.exec(sdkType, action, args, input);
	}

	/**
	 * The value stored under key in the preferences file name, or null.
	 */
	@Override
	public String getSharedPreferences(String name, String key) {
		return mActivity.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
	}

	@Override
	public void saveSharedPreferences(String name, Map<String, String> paramMap) {
		SharedPreferences.Editor editor = mActivity.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		// commit writes synchronously on the calling thread, and its success result is ignored.
		editor.commit();
	}

	/**
	 * True only on an emulator.
	 */
	@Override
	public boolean isEmuPay() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| "google_sdk".equals(Build.PRODUCT) || Build.PRODUCT.startsWith("sdk_gphone");
	}

	/**
	 * Messages no plugin took: a splash to show, and an exit the SDK confirms itself.
	 */
	@Override
	public Object onMessage(String id, Object data) {
		// Returns data when handled and null otherwise.
		if ("showsplashscreen".equals(id) && data instanceof Bitmap) {
			showSplash((Bitmap) data);
			return data;
		} else if ("exit".equals(id) && data instanceof ExitCallback) {
			((ExitCallback) data).onConfirm();
			if (mCallback != null) {
				mCallback.onExit();
			}
			return data;
		}
		return null;
	}

	/**
	 * Shows the bitmap stretched full screen and dismisses it after 3 seconds. The final local
	 * makes the dismiss act on this dialog even if a later splash replaces mSplashDialog.
	 */
	private void showSplash(Bitmap bitmap) {
		ImageView view = new ImageView(mActivity);
		view.setImageBitmap(bitmap);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		mSplashDialog = new Dialog(mActivity, android.R.style.Theme_NoTitleBar_Fullscreen);
		mSplashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSplashDialog.setContentView(view);
		mSplashDialog.show();
		final Dialog splash = mSplashDialog;
		mHandler.postDelayed(new Runnable() {
			public void run() {
				splash.dismiss();
			}
		}, 3000);
	}

	@Override
	public void postMessage(String id, Object data) {
		mPluginManager.postMessage(id, data);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results reach only the plugin last set; with none set they are dropped.
		if (mActivityResultPlugin != null) {
			mActivityResultPlugin.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void postMessage(Runnable runnable, boolean urgent, long delay) {
		// Urgent runnables go ahead of everything queued and ignore delay; others run after delay
		// ms.
		if (urgent) {
			mHandler.postAtFrontOfQueue(runnable);
		} else {
			mHandler.postDelayed(runnable, delay);
		}
	}
}
