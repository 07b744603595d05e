package com.valriza;

import android.content.Context;
import android.text.TextUtils;

import com.valriza.util.MD5;
import com.valriza.util.PBAESUtils;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class Config {
	public final static String DATABASE_NAME = "punchbox";
	public final static String ROOT_FOLDER = "Android/data/com.valriza/";
	public final static String DATA_DIR = "data/";
	public final static String DB_DIR = "db/";
	public final static String LAYOUT_DIR = "layout/";
	public final static String LOG_DIR = "log/";
	public final static String SDK_VERSION = "1.4.12";
	public final static String TINY_ITEM_MAPPER = "tiny_itemmapper.xml";
	public final static String ITEM_MAPPER = "ItemMapper.xml";
	public final static String ACTION_INIT_SDK = "init_sdk";
	public final static String ACTION_GET_ACTIVATE_MONTHLY = "get_activate_monthly";
	public final static String ACTION_DO_PAYMENT = "do_payment";
	public final static String ACTION_ENTER_GAME = "enter_game";
	public final static String ACTION_EXIT_GAME = "exit_game";
	public final static String CHANNEL_RESTRICT_CONFIG = "ch_restrict.xml";
	public final static String OPERATOR_DEBUG = "99999";
	public final static String OPERATOR_ONLINE = "000000";
	/**
	 * Milliseconds: 120000 is two minutes.
	 */
	public final static int APP_WAITING_INTERVAL = 120000;
	/**
	 * Bytes: 1024 * 100 = 102400, i.e. 100 KB.
	 */
	public final static int MEMORY_LOG_FILE_MAX_SIZE = 1024 * 100;
	public final static double PAYMENT_SUM = 30;

	/**
	 * Check the MD5 code of the file specified by file to check if it is same
	 * with the MD5 value with the xml file.
	 */
	public static boolean checkMd5(Context context, File file) {
		// A read failure leaves checksum null, so the result is false rather than an exception.
		String checksum = null;
		try {
			checksum = MD5.getFileMD5(file);
		} catch (IOException exception) {
		}
		// The expected MD5 is stored encrypted in theme_info.xml and is decrypted before
		// comparing.
		String tt = new ThemeXmlParser(context, "theme_info.xml").getMd5();
		String key = PBAESUtils.decrypt("<THEME_KEY>",tt);
		return checksum != null && checksum.equals(key);
	}
	
	/**
	 * get string value from json object
	 * @param json the specific json object
	 * @param key key
	 * @return string value corresponding to the key, return empty string if
	 * get exception when retrieve
	 */
	public static String getJsonStringSafed(JSONObject json, String key) {
		String ret = "";
		try {
			ret = json.getString(key);
		} catch (Exception e) {
			LogTag.error("getJsonStringSafed error: ", e);
		}
		return ret;
	}

	/**
	 * 版本号比较
	 * 
	 * @param version1
	 * @param version2
	 * @return
	 *         <ul>
	 *         <li>if version1 > version2, return 1</li>
	 *         <li>if version1 = version2, return 0</li>
	 *         <li>if version1 < version2, return -1</li>
	 *         <li>if either of the version is empty, return -2</li>
	 *         </ul>
	 */
	public static int versionCompare(String version1, String version2) {
		// Parts are compared as numbers left to right. Missing or non-numeric parts count as 0:
		// "1.2" equals "1.2.0", "1.10" is greater than "1.9", and "1.a" equals "1.0".
		if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
			return -2;
		}

		//解析
		StringTokenizer token1 = new StringTokenizer(version1, ".");
		String[] value1 = new String[token1.countTokens()];
		int index1 = 0;
		while (token1.hasMoreTokens()) {
			value1[index1++] = token1.nextToken();
		}
		StringTokenizer token2 = new StringTokenizer(version2, ".");
		String[] value2 = new String[token2.countTokens()];
		int index2 = 0;
		while (token2.hasMoreTokens()) {
			value2[index2++] = token2.nextToken();
		}

		//比较
		int count = 0;
		if (value1.length >= value2.length) {
			count = value1.length;
		} else {
			count = value2.length;
		}

		for (int index = 0; index < count; index++) {
			int v1 = 0;
			try{
			 v1 = Integer.valueOf(value1[index]);
			}catch(Exception ex){
			}
			
			
			
			int v2 =0;
			try{
			   v2 = Integer.valueOf(value2[index]);
			}catch(Exception ex){
				
			}
			if (v1 > v2) {
				return 1;
			} else if (v1 < v2) {
				return -1;
			}

		}

		return 0;
	}
	
}
