/*
 * Resolves a relative statistics path against a base URL and posts a JSON body through one shared
 * asynchronous HTTP client. The base is chosen on every post.
 */
package com.teltanor.android.stats;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.valriza.ConfigXmlParser;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Posts statistics to the statistics server: test_config.xml's test_server in test mode, else
 * the public root, as CocosHttpClient chooses its own.
 */
public class AdsHttpClient {
	private static final String URL_ROOT_PATH_PUBLIC = "http://stats.paysdk.example/api";
	private static final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * test_config.xml is read afresh on each call, so a changed test server takes effect on the
	 * next post. For example, testMode "TRUE" with test server S and path "/e" gives S + "/e".
	 */
	static String getAbsoluteUrl(Context context, String relativeUrl) {
		ConfigXmlParser parser = new ConfigXmlParser(context, "test_config.xml");
		if (Boolean.parseBoolean(parser.getTestMode()) && !TextUtils.isEmpty(parser.getTestServer())) {
			return parser.getTestServer() + relativeUrl;
		}
		return URL_ROOT_PATH_PUBLIC + relativeUrl;
	}

	public static void post(Context context, String url, Header[] headers, HttpEntity entity,
			AsyncHttpResponseHandler responseHandler) {
		client.post(context, getAbsoluteUrl(context, url), headers, entity, "application/json", responseHandler);
	}
}
