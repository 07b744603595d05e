/*
 * Turns analytics calls (app start, page views, custom events) into JSON bodies, gzip-compresses
 * them and posts them through AdsHttpClient to statisticsServiceURL plus the appId. Each body adds
 * app, device, local and fingerprint data taken from AdsTarget. Events that cannot be posted, or
 * that are reported in batch mode, go into a per-appId history list in SharedPreferences. start
 * sends that list first on the next launch. All methods share the static context, gson and
 * defRealTime, and start must run before any other call because it is the only place that sets
 * context.
 */
package com.teltanor.android.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

public class AdsStatisticsManager {
	private static final String LOG_TAG = "TeltaNor_"
			+ AdsStatisticsManager.class.getSimpleName();
	/**
	 * Path prefix only; every post appends the appId, for example "/event/nature/" + "a1".
	 */
	private static final String statisticsServiceURL = "/event/nature/";
	/**
	 * A single SharedPreferences file holds both the pending page-view begin records and the
	 * history lists.
	 */
	private static final String statisticsCacheName = "ads_data_statistics";

	/**
	 * Sent as "sdk_version" in every event and history body.
	 */
	protected static final String version = "1.1.2";
	/**
	 * saveHistory trims the list down to this size before it appends, so a stored list settles at
	 * no more than 100 entries.
	 */
	private static final int historyCount = 99;

	/**
	 * The policy used by every overload without a realTime argument, and by start and the view
	 * events; setReportPolicy changes it.
	 */
	private static boolean defRealTime = true;

	private static Context context = null;
	private static Gson gson = new Gson();
	
	protected static void start(String appId, Context ctx, boolean close) {
		context = ctx;
		// 发送历史数据
		sendHistory(appId);

		if (!close) {
			// 发送启动事件
			HashMap<String, Object> event = new HashMap<String, Object>();
			event.put("eventId", "ads_start");
			event.put("timestamp", System.currentTimeMillis());
			// TeltaNor.initWithAppId calls start before setReportPolicy, so this start event
			// follows the previous policy, which is real time on the first init.
			sendEvent(getPostBody(appId, event, ctx), defRealTime);
		}

	}

	/**
	 * Any non-null name other than REALTIME (that is, BATCH) switches to batch saving; null keeps
	 * the current policy.
	 */
	protected static void setReportPolicy(String policy) {
		if (policy != null) {
			if (!policy.equals(TeltaNor.ReportPolicy.REALTIME.name())) {
				defRealTime = false;
			} else {
				defRealTime = true;
			}
		}
	}

	/**
	 * { resume接口 }
	 */
	protected static void onResume(String appId, Context ctx) {
		// The page name is the Context's simple class name, so two live instances of the same
		// activity share one begin record.
		String viewName = ctx.getClass().getSimpleName();
		onViewBegin(appId, viewName);
	}

	/**
	 * { pause接口 }
	 */
	protected static void onPause(String appId, Context ctx) {
		String viewName = ctx.getClass().getSimpleName();
		onViewEnd(appId, viewName);
	}

	/**
	 * { 页面打开接口 }
	 */
	protected static void onViewBegin(String appId, String viewName) {
		// 记录页面开始时间，页面结束时再发送
		final String viewCacheKey = getViewCacheKey(appId, viewName);
		// The begin time is stored as a string under "appId_viewName"; a second begin before the
		// matching end overwrites the first.
		Map<String, String> beginMap = new HashMap<String, String>();
		beginMap.put("viewBegin", String.valueOf(System.currentTimeMillis()));

		SharedPreferences sharedPreference = context.getSharedPreferences(
				statisticsCacheName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreference.edit();
		editor.putString(viewCacheKey, gson.toJson(beginMap));
		// commit writes synchronously, so a following onViewEnd always reads this record.
		editor.commit();

	}

	/**
	 * { 页面结束接口 }
	 */
	protected static void onViewEnd(String appId, String viewName) {
		// 发送页面数据
		String viewCacheKey = getViewCacheKey(appId, viewName);
		SharedPreferences sharedPreference = context.getSharedPreferences(
				statisticsCacheName, Context.MODE_PRIVATE);
		String viewCacheJson = sharedPreference.getString(viewCacheKey, null);
		// An end with no stored begin record sends nothing.
		if (viewCacheJson != null && viewCacheJson.trim().length() != 0) {
			// 取出view数据
			@SuppressWarnings("unchecked")
			Map<String, String> endMap = gson.fromJson(viewCacheJson,
					HashMap.class);
			// 补上end时间
			endMap.put("viewEnd", String.valueOf(System.currentTimeMillis()));
			// Example body: {"viewBegin":"1000","viewEnd":"5000","viewName":"MainActivity"}; the
			// begin value stays a string because it was stored as one.
			endMap.put("viewName", viewName);
			// 发送view
			HashMap<String, Object> event = new HashMap<String, Object>();
			event.put("eventId", "ads_view");
			event.put("eventProperties", endMap);
			event.put("timestamp", System.currentTimeMillis());
			sendEvent(getPostBody(appId, event, context), defRealTime);

			// 删除view数据
			SharedPreferences.Editor editor = sharedPreference.edit();
			// The record is removed whatever the post's outcome, because sendEvent keeps failed
			// events in history itself; the removal also stops a second end from resending the
			// view.
			editor.remove(viewCacheKey);
			editor.commit();

		}

	}

	/**
	 * { 自定义事件 }
	 * 
	 * @param ctx
	 * @param appId
	 * @param eventId
	 */
	protected static void onEvent(String appId, Context ctx, String eventId) {
		System.out.println("appId: "+appId);
		onEvent(appId, ctx, eventId, defRealTime);
	}

	/**
	 * Every onEvent variant builds the same event map: eventId and timestamp, plus eventLabel
	 * and/or eventProperties when given, then hands it to sendEvent.
	 */
	protected static void onEvent(String appId, Context ctx, String eventId,
			boolean realTime) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("eventId", eventId);
		event.put("timestamp", System.currentTimeMillis());
		sendEvent(getPostBody(appId, event, ctx), realTime);
	}

	/**
	 * { 自定义事件标签+计数 }
	 * 
	 * @param ctx
	 * @param appId
	 * @param eventId
	 * @param label
	 */
	protected static void onEvent(String appId, Context ctx, String eventId,
			String label) {
		onEvent(appId, ctx, eventId, label, defRealTime);
	}

	protected static void onEvent(String appId, Context ctx, String eventId,
			String label, boolean realTime) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("eventId", eventId);
		event.put("eventLabel", label);
		event.put("timestamp", System.currentTimeMillis());
		sendEvent(getPostBody(appId, event, ctx), realTime);
	}

	/**
	 * { 自定义事件 }
	 * 
	 * @param ctx
	 * @param appId
	 * @param eventId
	 * @param properties
	 */
	protected static void onEvent(String appId, Context ctx, String eventId,
			HashMap<String, String> properties) {
		onEvent(appId, ctx, eventId, properties, defRealTime);
	}

	protected static void onEvent(String appId, Context ctx, String eventId,
			HashMap<String, String> properties, boolean realTime) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("eventId", eventId);
		event.put("eventProperties", properties);
		event.put("timestamp", System.currentTimeMillis());
		sendEvent(getPostBody(appId, event, ctx), realTime);
	}

	/**
	 * { 自定义事件标签+计数+属性 }
	 * 
	 * @param ctx
	 * @param appId
	 * @param eventId
	 * @param label
	 * @param properties
	 */
	protected static void onEvent(String appId, Context ctx, String eventId,
			String label, HashMap<String, String> properties) {
		onEvent(appId, ctx, eventId, label, properties, defRealTime);
	}

	protected static void onEvent(String appId, Context ctx, String eventId,
			String label, HashMap<String, String> properties, boolean realTime) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		event.put("eventId", eventId);
		event.put("eventLabel", label);
		event.put("eventProperties", properties);
		event.put("timestamp", System.currentTimeMillis());
		sendEvent(getPostBody(appId, event, ctx), realTime);
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> getPostBody(String appId,
			HashMap<String, Object> event, Context ctx) {
		// The channel comes from the target info that TeltaNor.initWithAppId stores through
		// addTarget; it is added to the body only when it is non-blank.
		String channelID = (String) AdsTarget.getInstance(ctx).getTargetInfo(
				appId).get("channel");
		// The top-level body; sendEvent later reads back "appId" and "event" from it, so those
		// keys must stay.
		Map<String, Object> dicAll = new HashMap<String, Object>();

		dicAll.put("appId", appId);
		dicAll.put("event", event);
		dicAll.put("sdk_version", version);
		dicAll.put("app", AdsTarget.getInstance(ctx).getAppInfo());
		dicAll.put("device", AdsTarget.getInstance(ctx).getDeviceInfo());
		dicAll.put("local", AdsTarget.getInstance(ctx).getLocalInfo());
		dicAll.put("fingerprint", AdsTarget.getInstance(ctx)
				.getFingerprintInfo());
		if (channelID != null && channelID.trim().length() > 0) {
			dicAll.put("channel", channelID);
		}
		return dicAll;
	}

	@SuppressWarnings("unchecked")
	private static void sendHistory(final String appId) {

		final String historyCacheKey = getHistoryCacheKey(appId);
		final SharedPreferences sharedPreference = context
				.getSharedPreferences(statisticsCacheName, Context.MODE_PRIVATE);
		String historyJSON = sharedPreference.getString(historyCacheKey, null);

		// With nothing stored, no request is made.
		if (historyJSON != null && historyJSON.trim().length() > 0) {
			// 把历史数据发给服务器

			List<HashMap<String, Object>> historyList = gson.fromJson(
					historyJSON, ArrayList.class);

			Map<String, Object> dicAll = new HashMap<String, Object>();

			dicAll.put("appId", appId);
			dicAll.put("history", historyList);
			// A history body carries "history" and its own timestamp instead of a single "event";
			// the app and device data are gathered again now, not taken from when each event
			// happened.
			dicAll.put("timestamp", System.currentTimeMillis());
			dicAll.put("sdk_version", version);
			dicAll.put("app", AdsTarget.getInstance(context).getAppInfo());
			dicAll.put("device", AdsTarget.getInstance(context).getDeviceInfo());
			dicAll.put("local", AdsTarget.getInstance(context).getLocalInfo());
			dicAll.put("fingerprint", AdsTarget.getInstance(context)
					.getFingerprintInfo());

			try {
				// 声明使用GZIP压缩格式
				Header gzipHeader = new BasicHeader("Content-Encoding", "gzip");
				Header[] header = { gzipHeader };

				// The UTF-8 JSON is gzipped, and the Content-Encoding header above declares that.
				byte[] compressByte = compress(gson.toJson(dicAll).getBytes(
						"utf-8"));

				HttpEntity entity = new ByteArrayEntity(compressByte);
				AdsHttpClient.post(context, statisticsServiceURL + appId,
						header, entity, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								Log.d(LOG_TAG, "HTTP history onSuccess statusCode = "+statusCode);

								// The sent entries are removed only on a 200, and events saved while
								// the post was in flight stay. Any other status or a failure leaves
								// the history for the next start.
								if (statusCode == 200) { // 发历史数据成功,从Preferences清除历史记录.
									// The list is read again at response time and each sent entry
									// is removed by map equality. Both lists are parsed by the
									// same Gson, so their number types match and the entries
									// compare equal.
									List<?> rest = gson.fromJson(sharedPreference.getString(
											historyCacheKey, "[]"), ArrayList.class);
									for (Object sent : historyList) {
										rest.remove(sent);
									}
									SharedPreferences.Editor editor = sharedPreference.edit();
									// The key is deleted when nothing remains, so the next start
									// finds no history and skips the post.
									if (rest.isEmpty()) {
										editor.remove(historyCacheKey);
									} else {
										editor.putString(historyCacheKey, gson.toJson(rest));
									}
									editor.commit();
								}

							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								Log.d(LOG_TAG, "HTTP history onFailure");
							}

						});

			} catch (Exception e) {
				// Only encoding or compression errors land here; the stored history is left as it
				// was.
				Log.e(LOG_TAG, "HttpEntity error:" + e.getMessage());
			}
		}

	}

	@SuppressWarnings("unchecked")
	private static void sendEvent(final Map<String, Object> dicAll,
			boolean realTime) {
		System.out.println("realTime: "+realTime);
		// On a non-200 status, a failure, or an exception, only the "event" map is saved. The app
		// and device data are rebuilt when the history is sent.
		if (realTime) { // 实时上传

			try {
				// 声明使用GZIP压缩格式
				Header gzipHeader = new BasicHeader("Content-Encoding", "gzip");
				Header[] header = { gzipHeader };
				
				byte[] compressByte = compress(gson.toJson(dicAll).getBytes(
						"utf-8"));

				HttpEntity entity = new ByteArrayEntity(compressByte);

				AdsHttpClient.post(context,
						statisticsServiceURL + dicAll.get("appId"), header,
						entity, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								Log.d(LOG_TAG,
										"HTTP event onSuccess statusCode = "
												+ statusCode);
								System.out.println("statusCode: "+statusCode);

								if (statusCode != 200) { // 发送抛错，记录到本地缓存
									saveHistory((String) dicAll.get("appId"),
											(HashMap<String, Object>) dicAll
													.get("event"));
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								Log.d(LOG_TAG,
										"HTTP event onFailure statusCode="
												+ statusCode);
									saveHistory((String) dicAll.get("appId"),
											(HashMap<String, Object>) dicAll
													.get("event"));
							}
						});
			} catch (Exception e) {
				Log.e(LOG_TAG, "HttpEntity error:" + e.getMessage());
				saveHistory((String) dicAll.get("appId"),
						(HashMap<String, Object>) dicAll.get("event"));

			}
		} else { // 批量上传，先保存到本地
			// In batch mode nothing is sent now; the event waits in history until sendHistory runs
			// at the next start.
			saveHistory((String) dicAll.get("appId"),
					(HashMap<String, Object>) dicAll.get("event"));

		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void saveHistory(String appId,
			HashMap<String, Object> event) {

		String historyCacheKey = getHistoryCacheKey(appId);
		SharedPreferences sharedPreference = context.getSharedPreferences(
				statisticsCacheName, Context.MODE_PRIVATE);
		String historyJSON = sharedPreference.getString(historyCacheKey, null);

		List<HashMap> historyList;
		// With no stored list a new one starts; otherwise the Gson-parsed list, with Double
		// timestamps, is extended.
		if (historyJSON != null) {
			historyList = gson.fromJson(historyJSON, ArrayList.class);
		} else {
			historyList = new ArrayList<HashMap>();
		}

		// Example: 100 stored entries are sorted newest-first and cut to 99, then the new event
		// makes 100 again; 99 or fewer skip the trim.
		if (historyList.size() > historyCount) {
			// 倒排
			Collections.sort(historyList, new Comparator<Map>() {

				@Override
				public int compare(Map arg0, Map arg1) {
					// String.valueOf of a Gson Double gives text such as "1.7E12", which
					// BigDecimal parses, so Long and Double timestamps compare by value.
					BigDecimal bd0 = new BigDecimal(String.valueOf(arg0
							.get("timestamp")));
					BigDecimal bd1 = new BigDecimal(String.valueOf(arg1
							.get("timestamp")));
					// Reversed arguments give a newest-first order, so the removal below drops the
					// oldest entries from the tail.
					return (bd1.compareTo(bd0));
				}

			});

			// 只保留最新的数据
			while (historyList.size() > historyCount) {
				// The trim happens before the new event is added, so the event being saved is
				// always kept.
				historyList.remove(historyList.size() - 1);
			}
		}

		// 添加事件
		historyList.add(event);

		String newCacheJSON = gson.toJson(historyList);
		SharedPreferences.Editor editor = sharedPreference.edit();
		editor.putString(historyCacheKey, newCacheJSON);
		editor.commit();
	}

	private static String getHistoryCacheKey(String appId) {
		StringBuilder historyKey = new StringBuilder();
		// For appId "a1" the key is "a1_history".
		historyKey.append(appId).append("_history");
		return historyKey.toString();
	}

	private static String getViewCacheKey(String appId, String viewName) {
		StringBuilder viewKey = new StringBuilder();
		// For appId "a1" and page "MainActivity" the key is "a1_MainActivity".
		viewKey.append(appId).append("_").append(viewName);
		return viewKey.toString();
	}

	/**
	 * Posts any stored history the same way start does, without sending a start event.
	 */
	private static void onDestroy(String appId) {
		sendHistory(appId);

	}

	/**
	 * The input is gzipped in memory; compress(is, os) finishes the stream before toByteArray
	 * reads it, so the result includes the gzip trailer.
	 */
	private static byte[] compress(byte[] data) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// 压缩
		compress(bais, baos);

		byte[] output = baos.toByteArray();

		baos.flush();
		baos.close();

		bais.close();

		return output;
	}

	private static void compress(InputStream is, OutputStream os)
			throws Exception {

		GZIPOutputStream gos = new GZIPOutputStream(os);

		int count;
		// Copies the input in 1024-byte chunks until read returns -1.
		byte data[] = new byte[1024];
		while ((count = is.read(data, 0, 1024)) != -1) {
			gos.write(data, 0, count);
		}

		// finish writes the gzip trailer; without it the server would receive a truncated stream.
		gos.finish();

		gos.flush();
		gos.close();
	}
}
