/*
 * Loads payment and confirmation layout classes and skin classes from a jar inside a downloaded
 * theme archive, falls back to a jar in the app assets, and hands out one cached instance of each.
 * A singleton holds the dex class loader, a map from class name to class, and caches keyed by
 * TYPE_PAY, TYPE_CONFIRM and TYPE_PAY_CONFIRM. The layout getters run dyLoadSkin on first use
 * while isLoad is false. The skin getters only read the class map, so a load must have run before
 * them. getCustomTheme downloads the archive when its MD5 differs, and onDownloadComplete calls
 * reLoadSkin, which clears every cache and loads again.
 */
package com.valriza.gui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valriza.Config;
import com.valriza.IAppInfo;
import com.valriza.LogTag;
import com.valriza.framework.CocosInterface;
import com.valriza.util.ClassUtil;
import com.valriza.util.DownloadTask;
import com.valriza.util.FileUtil;
import com.valriza.util.MD5;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Implements the download listener so that a finished theme download can trigger a reload.
 */
public class SkinManager implements DownloadTask.DownloadListener {
	/**
	 * Looked up in the per-package layout directory and opened as a zip that must contain
	 * LAYOUT_JAR.
	 */
	public static final String CUSTOM_THEME_FILE = "customtheme.co";
	/**
	 * Keys into the skins and layouts caches, one for each dialog kind.
	 */
	public static final int TYPE_PAY = 1;
	public static final int TYPE_CONFIRM = 2;
	public static final int TYPE_PAY_CONFIRM = 3;
	/**
	 * Entry name inside the archive and under the assets folder paylayout/; the same name with
	 * .dex is the optimized file deleted before each load.
	 */
	private static final String LAYOUT_JAR = "customtheme.jar";
	/**
	 * The three layout names are the only ones getLayout accepts.
	 */
	private static final String PAY_LAYOUT_CLASS = "com.valriza.gui.CustomPaymentLayout";
	private static final String CONFIRM_LAYOUT_CLASS = "com.valriza.gui.CustomConfirmLayout";
	private static final String PAY_CONFIRM_LAYOUT_CLASS = "com.valriza.gui.CustomPayConfirmLayout";
	/**
	 * Default skin class names, used unless the setters give a different non-empty name.
	 */
	public static final String PAY_SKIN_CLASS = "com.valriza.gui.skin.CustomPaySkin";
	public static final String CONFIRM_SKIN_CLASS = "com.valriza.gui.skin.CustomConfirmSkin";
	public static final String PAY_CONFIRM_SKIN_CLASS = "com.valriza.gui.skin.CustomPayConfirmSkin";
	/**
	 * Static, so it is shared across instances. Set true once dyLoadSkin finishes without an
	 * exception, even if some classes failed to load, and cleared by reLoadSkin.
	 */
	public static boolean isLoad = false;
	private static SkinManager instance = null;

	/**
	 * Built during a load from the copied dex file; reLoadSkin sets it to null so the next load
	 * makes a new one.
	 */
	private ClassLoader classLoader;
	
	/**
	 * Kept open after loading and returned by getZipFile; it is closed only when a later load
	 * replaces it.
	 */
	private ZipFile zipFile;
	
	/**
	 * Optional overrides of the skin class names; an empty or default value keeps the default.
	 */
	private String paySkinClass;
	private String confirmSkinClass;
	private String payConfirmSkinClass;

	/**
	 * A name whose class failed to load is left out, so getClassMapValue returns null for it.
	 */
	private final Map<String, Class<?>> classMap = new HashMap<String, Class<?>>();

	private final SparseArray<PaymentLayoutModel> layoutModel = new SparseArray<PaymentLayoutModel>();
	/**
	 * Each getter keeps the first instance it creates until reLoadSkin clears the caches.
	 */
	private final SparseArray<ICustomSkin> skins = new SparseArray<ICustomSkin>();
	private final SparseArray<PaymentLayoutModel> layouts = new SparseArray<PaymentLayoutModel>();
	
	/**
	 * Set only by reLoadSkin; the layout getters pass it to dyLoadSkin, and onDownloadComplete
	 * reloads with it.
	 */
	private Context mContext;
	/**
	 * Reused while PENDING and replaced once FINISHED; while it is RUNNING, getCustomTheme starts
	 * nothing.
	 */
	private DownloadTask mDownloadTask;

	/**
	 * Returns the layout last handed out by a layout getter, which is null if creating it failed.
	 */
	public PaymentLayoutModel getmLayoutModel() {
		return mLayoutModel;
	}

	public void setmLayoutModel(PaymentLayoutModel mLayoutModel) {
		this.mLayoutModel = mLayoutModel;
	}
	private PaymentLayoutModel mLayoutModel;

	private SkinManager() {
	}

	/**
	 * Loads one class and stores it by name; a failure is logged and the name is not added.
	 */
	private void addClassMap(ClassLoader classLoader, String name) {
		try {
			classMap.put(name, getClassByName(classLoader, name));
		} catch (Exception e) {
			LogTag.error("addClassMap error: ", e);
		}
	}

	/**
	 * Copies the layout jar to a dex and loads the six known classes. The jar comes from the
	 * downloaded archive if that file exists and passes Config.checkMd5; otherwise it comes from
	 * the assets.
	 */
	private void dyLoadSkin(Context context) {
		InputStream is = null;
		LogTag.debug("SkinManager dynamic load class from co file begin.");
		// This check sits outside the try, so the exception reaches the caller before any file
		// work.
		if (!Activity.class.isInstance(context)) {
			throw new RuntimeException(
					"Your context must implement Activity to work");
		}
		try {
			// Private directory for optimized dex output, passed to DexClassLoader as its output
			// path.
			File dexOutputDir = context.getDir("outdex", Context.MODE_PRIVATE);
			if (!dexOutputDir.exists()) {
				dexOutputDir.mkdirs();
			} else {
				// 删除之前的dex文件
				File layoutJar = new File(LAYOUT_JAR);
				File outputFile = new File(dexOutputDir, layoutJar
						.getName().replace(".jar", ".dex"));
				if (outputFile.exists()) {
					outputFile.delete();
				}
			}
			// 为支援自订主题，动态载入不同的类别档
			FileUtil fileUtil = new FileUtil(context, Config.LAYOUT_DIR
					+ context.getPackageName() + File.separator);
			File file = fileUtil.getFile(CUSTOM_THEME_FILE);
			if (file.exists()) {
				if (Config.checkMd5(context, file)) {
					try {
						LogTag.debug("open "+CUSTOM_THEME_FILE+"..."+file.getPath());
						// The field holds one archive, so the one from an earlier load is closed
						// before the new one opens.
						if (zipFile != null) {
							zipFile.close();
						}
						// If opening or reading the archive fails, the catch falls back to the
						// assets jar.
						zipFile = new ZipFile(file.getPath());
						is = zipFile.getInputStream(zipFile
								.getEntry(LAYOUT_JAR));
					} catch (Exception e) {
						LogTag.error("open "+CUSTOM_THEME_FILE+" error,your theme file may not a zip file.get assets paylayout.");
						is = context.getResources().getAssets()
								.open("paylayout/" + LAYOUT_JAR);
					}

				} else {
					LogTag.warn("check md5 error & get assets paylayout");
					is = context.getResources().getAssets()
							.open("paylayout/" + LAYOUT_JAR);
				}
			} else {
				LogTag.warn("get sdcard paylayout error & get assets paylayout");
				is = context.getResources().getAssets()
						.open("paylayout/" + LAYOUT_JAR);
			}
			// A null result skips class loading, but isLoad is still set below.
			File outputClassDir = ClassUtil.copyDex(context, is, LAYOUT_JAR);
			if (outputClassDir != null) {
				// 需要动态加载class
				if (classLoader == null) {
					classLoader = new DexClassLoader(outputClassDir
							.getAbsolutePath(), dexOutputDir.getAbsolutePath(),
							null, context.getClassLoader());
				}
				addClassMap(classLoader, PAY_LAYOUT_CLASS);
				addClassMap(classLoader, CONFIRM_LAYOUT_CLASS);
				addClassMap(classLoader, PAY_CONFIRM_LAYOUT_CLASS);
				addClassMap(classLoader, PAY_SKIN_CLASS);
				addClassMap(classLoader, CONFIRM_SKIN_CLASS);
				addClassMap(classLoader, PAY_CONFIRM_SKIN_CLASS);
			}
			isLoad = true;
			LogTag.debug("SkinManager dynamic load class from co file completed.");
		} catch (Exception e) {
			LogTag.error("dyLoadSkin error: ", e);
		} finally {
			// The stream is closed whether it came from the archive or the assets; the archive
			// itself stays open.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns null for a null name instead of throwing.
	 */
	private Class getClassByName(ClassLoader classLoader, String className)
			throws ClassNotFoundException {
		if (className != null) {
			return classLoader.loadClass(className);
		} else {
			return null;
		}
	}

	/**
	 * Returns null when the name was never added or failed to load; the callers then fail inside
	 * their own try on newInstance, log it and return null.
	 */
	private Class getClassMapValue(String mapKey) {
		Class tempClass = null;
		try {

			tempClass = classMap.get(mapKey);
		} catch (Exception e2) {
			LogTag.error("getClassMapValue error: ", e2);
		}
		return tempClass;
	}

	/**
	 * Creates the single instance lazily under a class lock and checks again inside the lock, so
	 * two racing callers get the same object.
	 */
	public static SkinManager getInstance() {
		if (instance == null) {
			synchronized (SkinManager.class) {
				if (instance == null) {
					instance = new SkinManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the cached confirm skin or creates one. The override name is used only when it is
	 * non-empty and differs from the default, and it is loaded into the map on demand; for
	 * example, an empty confirmSkinClass uses CONFIRM_SKIN_CLASS. On failure it returns null and
	 * caches nothing, so the next call tries again.
	 */
	public ICustomSkin getConfirmSkin() {

		ICustomSkin skin = skins.get(TYPE_CONFIRM);
		if (skin == null) {
			String cn = CONFIRM_SKIN_CLASS;
			if (!TextUtils.isEmpty(confirmSkinClass)
					&& !confirmSkinClass.equals(CONFIRM_SKIN_CLASS)) {
				cn = confirmSkinClass;
				addClassMap(classLoader, cn);
			}
			try {
				skin = (ICustomSkin) getClassMapValue(cn).newInstance();
				skins.put(TYPE_CONFIRM, skin);
			} catch (Exception e) {
				LogTag.error("getConfirmSkin error", e);
			}
		}
		return skin;
	}

	/**
	 * Loads the classes first when isLoad is false, and records the result, even null, as the
	 * current layout model.
	 */
	public PaymentLayoutModel getConfrimLayout() {
		PaymentLayoutModel model = layouts.get(TYPE_CONFIRM);
		if (model == null) {
			if (!isLoad) {
				LogTag.warn("getConfrimLayout class is not load, load again...");
				dyLoadSkin(mContext);
			}
			Class tempClass = getClassMapValue(CONFIRM_LAYOUT_CLASS);
			try {
				model = (PaymentLayoutModel) tempClass.newInstance();
				layouts.put(TYPE_CONFIRM, model);
			} catch (Exception e) {
				LogTag.error("getConfrimLayout error", e);
			}
		}
		setmLayoutModel(model);
		return model;
	}

	/**
	 * Starts a download only when the local archive is missing, its MD5 cannot be read, or its MD5
	 * differs from md5. For example, an equal hash returns without work, and a different hash with
	 * a new url first deletes the old archive.
	 */
	public void getCustomTheme(final CocosInterface sdk, String url, String md5) {
		// Does nothing when the sdk reports no app info.
		final IAppInfo app_info = sdk.getAppInfo();
		if (app_info != null) {
			FileUtil fileUtil = new FileUtil(sdk.getActivity(), Config.LAYOUT_DIR
			+ app_info.getPackage() + File.separator);
			File file = fileUtil.getFile(CUSTOM_THEME_FILE);
			String localMd5 = null;
			if (file.exists()) {
				try {
					localMd5 = MD5.getFileMD5(file);
				} catch (IOException e1) {
					LogTag.error("getFileMD5 error: ", e1);
				}
			}
			// 如果本地文件MD5码一样，就不更新
			if (TextUtils.isEmpty(localMd5) || !localMd5.equals(md5)) {
				//从sharedprefence中取URL
				String localUrl = sdk.getSharedPreferences("two_confirmation_config", "url");
				//本地保存URL如果跟传进来的URL不一样，删除本地的主题文件
				if(!TextUtils.isEmpty(localUrl) && !localUrl.equals(url)){
					File del_file = fileUtil.getFile(CUSTOM_THEME_FILE);
					fileUtil.deleteFile(del_file);
				}
				
				// A download needs both url and md5; if either is empty no task starts, even when
				// the old archive was just deleted.
				if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(md5)) {
					// 尚未创建下载任务时按PENDING处理
					AsyncTask.Status status = mDownloadTask == null
							? AsyncTask.Status.PENDING : mDownloadTask.getStatus();
					if (sdk.inTestMode()) {
						LogTag.debug("download task status: " + status);
					}
					// A PENDING task can still be executed, so a new one is created only when none
					// exists.
					if (status == AsyncTask.Status.PENDING) {
						try {
							if (null == mDownloadTask) {
								mDownloadTask = new DownloadTask(sdk);
							}
							mDownloadTask.setDownloadListener(this);
							mDownloadTask.execute(url,md5);
						} catch (Exception e) {
							LogTag.error("excute task error! task is PENDING", e);
						}
					} else if (status == AsyncTask.Status.FINISHED){
						mDownloadTask = new DownloadTask(sdk);
						mDownloadTask.setDownloadListener(this);
						try {
							mDownloadTask.execute(url,md5);
						} catch (Exception e) {
							LogTag.error("excute task error! task is FINISHED", e);
						}
					}
					
				}

			}
		}
	}

	/**
	 * Dispatches by exact class name. Any other name is logged and gives null, and a null
	 * className throws.
	 */
	public PaymentLayoutModel getLayout(String className) {
		if (className.equals(PAY_LAYOUT_CLASS)) {
			return getPayLayout();
		} else if (className.equals(CONFIRM_LAYOUT_CLASS)) {
			return getConfrimLayout();

		} else if (className.equals(PAY_CONFIRM_LAYOUT_CLASS)) {
			return getPayConfrimLayout();
		}
		LogTag.error("the layout is not register in system.");
		return null;
	}

	/**
	 * Works like getConfirmSkin for TYPE_PAY_CONFIRM, with payConfirmSkinClass as the override.
	 */
	public ICustomSkin getPayConfirmSkin() {
		ICustomSkin skin = skins.get(TYPE_PAY_CONFIRM);
		if (skin == null) {
			String cn = PAY_CONFIRM_SKIN_CLASS;
			if (!TextUtils.isEmpty(payConfirmSkinClass)
					&& !payConfirmSkinClass.equals(PAY_CONFIRM_SKIN_CLASS)) {
				cn = payConfirmSkinClass;
				addClassMap(classLoader, cn);
			}
			try {
				skin = (ICustomSkin) getClassMapValue(cn).newInstance();
				skins.put(TYPE_PAY_CONFIRM, skin);
			} catch (Exception e) {
				LogTag.error("getPayConfirmSkin error", e);
			}
		}
		return skin;
	}

	/**
	 * Works like getConfrimLayout for the pay-confirm layout class and its cache slot.
	 */
	public PaymentLayoutModel getPayConfrimLayout() {
		PaymentLayoutModel model = layouts.get(TYPE_PAY_CONFIRM);
		if (model == null) {
			if (!isLoad) {
				LogTag.warn("getPayConfrimLayout class is not load, load again...");
				dyLoadSkin(mContext);
			}
			Class tempClass = getClassMapValue(PAY_CONFIRM_LAYOUT_CLASS);
			try {
				model = (PaymentLayoutModel) tempClass.newInstance();
				layouts.put(TYPE_PAY_CONFIRM, model);
			} catch (Exception e) {
				LogTag.error("getPayConfrimLayout error", e);
			}
		}
		setmLayoutModel(model);
		return model;
	}

	/**
	 * Works like getConfrimLayout for the pay layout class and its cache slot.
	 */
	public PaymentLayoutModel getPayLayout() {
		PaymentLayoutModel model = layouts.get(TYPE_PAY);
		if (model == null) {
			if (!isLoad) {
				LogTag.warn("getPayLayout class is not load, load again...");
				dyLoadSkin(mContext);
			}
			Class tempClass = getClassMapValue(PAY_LAYOUT_CLASS);
			try {
				model = (PaymentLayoutModel) tempClass.newInstance();
				layouts.put(TYPE_PAY, model);
			} catch (Exception e) {
				LogTag.error("getPayLayout error", e);
			}
		}
		setmLayoutModel(model);
		return model;
	}

	/**
	 * Works like getConfirmSkin for TYPE_PAY, with paySkinClass as the override.
	 */
	public ICustomSkin getPaySkin() {
		ICustomSkin skin = skins.get(TYPE_PAY);
		if (skin == null) {
			String cn = PAY_SKIN_CLASS;
			if (!TextUtils.isEmpty(paySkinClass)
					&& !paySkinClass.equals(PAY_SKIN_CLASS)) {
				cn = paySkinClass;
				addClassMap(classLoader, cn);
			}
			try {
				skin = (ICustomSkin) getClassMapValue(cn).newInstance();
				skins.put(TYPE_PAY, skin);
			} catch (Exception e) {
				LogTag.error("getPaySkin error", e);
			}
		}
		return skin;
	}

	@Override
	public void onDownloadComplete() {
		File cacheDir = FileUtil.getCacheDir(mContext);
		boolean flagLock = new File(cacheDir, ".lock").exists();
		if (!flagLock) {
			reLoadSkin(mContext);
		}
	}

	/**
	 * Clears every cache and the loader, then loads again from the archive now on disk. The
	 * context is kept for later lazy loads and post-download reloads.
	 */
	public void reLoadSkin(Context context) {
		if (!Activity.class.isInstance(context)) {
			throw new RuntimeException(
					"Your context must implement Activity to work");
		}
		isLoad = false;
		mContext = context;
		classMap.clear();
		skins.clear();
		layouts.clear();
		layoutModel.clear();
		// A new loader is needed to read the freshly copied jar, because the old one would keep
		// returning the classes it already loaded.
		classLoader = null;
		dyLoadSkin(context);
	}

	/**
	 * Deprecated alias that sets the confirm skin override, not a layout.
	 */
	@Deprecated
	public void setConfirmLayoutClass(String confirmLayoutClass) {
		this.confirmSkinClass = confirmLayoutClass;
	}

	public void setConfirmSkinClass(String confirmSkinClass) {
		this.confirmSkinClass = confirmSkinClass;
	}

	public void setPayConfirmSkinClass(String payConfirmSkinClass) {
		this.payConfirmSkinClass = payConfirmSkinClass;
	}

	/**
	 * Deprecated alias that sets the pay skin override.
	 */
	@Deprecated
	public void setPayLayoutClass(String payLayoutClass) {
		this.paySkinClass = payLayoutClass;
	}

	public void setPaySkinClass(String paySkinClass) {
		this.paySkinClass = paySkinClass;
	}

	/**
	 * The archive from the last successful open, or null if none; it stays open.
	 */
	public ZipFile getZipFile() {
		return zipFile;
	}
}
