/*
 * Base for layout models that build a payment view and load images from a skin archive, falling
 * back to bundled assets. createView checks for an Activity, stores it, loads the current skin zip
 * and a telephony helper, then wraps the subclass view from getView in a DialogCenterLayout.
 * getBitmap and getDrawable first try the zip entry "res/<name>", and when that yields null they
 * try the asset "paylayout/res/<name>". Both return null if neither source works. Callers set
 * params through setParams.
 */
package com.valriza.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.valriza.LogTag;
import com.valriza.TelephonyInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 新建的布局模型继承这个类即可。
 *
 */
public abstract class PaymentLayoutModel {

	public abstract View getView();//由子类实现具体界面
	public abstract String getThemeVersion();

	private ZipFile zipFile;
	private TelephonyInfo mTelephonyInfo;
	public Context mContext;
	public Map<String, String> params;

	public View createView(Context context) {
		if (!Activity.class.isInstance(context)) {
			throw new RuntimeException("Your context must implement Activity to work");
		}
		mContext = context;

		// The archive is fetched here too, but each image lookup reads it again from SkinManager,
		// so a skin that changes later is still picked up.
		zipFile=SkinManager.getInstance().getZipFile();

		mTelephonyInfo=new TelephonyInfo(mContext);

		// getView runs after mContext and the telephony helper are set, so subclasses can use
		// dp2px and getSimOperator while building.
		DialogCenterLayout dialogCenterLayout=new DialogCenterLayout(mContext);
		dialogCenterLayout.addView(getView());
		return dialogCenterLayout;
	}

	public int dp2px(float dpValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public int px2dp(float pxValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public int sp2px(float spValue) {
		final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	public int px2sp(float pxValue) {
		final float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	/**
	 * 获取手机卡的运营商
	 */
	public String getSimOperator() {
		return mTelephonyInfo.getSimOperator();
	}

	private Bitmap getBitmapFromAssets(String fileName) {
		Bitmap image = null;
		Resources res = mContext.getResources();
		AssetManager am = res.getAssets();
		InputStream is = null;
		try {
			is = am.open("paylayout/res/"+fileName);
			image = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			LogTag.error("getBitmapFromAssets() error: " + e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogTag.error("getBitmapFromAssets() error: " + e);
				}
			}
		}
		return image;
	}

	private Bitmap getBitmapFromSdcard(String fileName) {
		Bitmap bm = null;
		zipFile=SkinManager.getInstance().getZipFile();
		// With no skin archive loaded, this returns null at once.
		if (zipFile!=null) {
			try {
				// Any exception while finding, opening or decoding the entry is logged and gives
				// null. Undecodable data also gives null, and either case sends getBitmap to the
				// asset fallback.
				ZipEntry zipEntry=zipFile.getEntry("res/"+fileName);
				InputStream is=zipFile.getInputStream(zipEntry);
				bm =BitmapFactory.decodeStream(is);
				is.close();
			} catch (FileNotFoundException e) {
				LogTag.error("getBitmapFromSdcard() error: " + e.getMessage());
			} catch (IOException e) {
				LogTag.error("getBitmapFromSdcard() error: " + e.getMessage());
			} catch (Exception e) {
				LogTag.error("getBitmapFromSdcard() error: " + e.getMessage());
			}
		}
		return bm;
	}

	private Drawable getDrawableFromAssets(String fileName) {
		Drawable drawable = null;
		Resources res = mContext.getResources();
		AssetManager am = res.getAssets();
		InputStream is = null;
		try {
			is = am.open("paylayout/res/"+fileName);
			drawable = Drawable.createFromStream(is, null);
		} catch (Exception e) {
			LogTag.error("getDrawableFromAssets() error: " + e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogTag.error("getDrawableFromAssets() error: " + e);
				}
			}
		}
		return drawable;
	}

	private Drawable getDrawableFromSdcard(String fileName) {
		Drawable drawable = null;
		zipFile=SkinManager.getInstance().getZipFile();
		if (zipFile!=null) {
			ZipEntry zipEntry;
			try {
				zipEntry = zipFile.getEntry("res/"+fileName);
				InputStream is=zipFile.getInputStream(zipEntry);
				drawable = Drawable.createFromStream(is, null);
				is.close();
			} catch (FileNotFoundException e) {
				LogTag.error("getDrawableFromSdcard() error: " + e.getMessage());
			} catch (IOException e) {
				LogTag.error("getDrawableFromSdcard() error: " + e.getMessage());
			} catch (Exception e) {
				LogTag.error("getDrawableFromSdcard() error: " + e.getMessage());
			}
		}
		return drawable;
	}

	public Bitmap getBitmap(String fileName) {
		Bitmap sdCardBitmap = getBitmapFromSdcard(fileName);
		// For example, getBitmap("a.png") uses res/a.png from the skin zip if it decodes, and
		// otherwise paylayout/res/a.png from the assets.
		if (sdCardBitmap == null) {
			return getBitmapFromAssets(fileName);
		}
		return sdCardBitmap;
	}

	public Drawable getDrawable(String fileName) {
		// This follows the same order as getBitmap: the skin archive comes first and the assets
		// are the fallback.
		Drawable sdCardDrawable = getDrawableFromSdcard(fileName);
		if (sdCardDrawable == null) {
			return getDrawableFromAssets(fileName);
		}

		return sdCardDrawable;
	}

	/**
	 * The map is kept by reference, not copied, so later changes to the caller's map show through
	 * here.
	 */
	public void setParams(Map<String,String> params) {
		this.params = params;
	}
}
