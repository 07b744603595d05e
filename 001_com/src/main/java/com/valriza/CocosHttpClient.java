/*
 * Sends the SDK's POST requests through one AsyncHttpClient and picks the endpoint path from a
 * numeric request type. The host comes from test_config.xml: when test_mode is true and
 * test_server is non-empty, paths are appended to the test server, otherwise to the fixed public
 * root. Several request types share /upload and differ only by the uptype value added to the
 * caller's params.
 */
package com.valriza;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class CocosHttpClient {
	/**
	 * Values sent as uptype: post maps type 5 to 0, 6 to 1, 7 to 2, 9 to 3 and 10 to 4.
	 */
	private static final int m_UPLOAD_TYPE_LOG = 0;
	private static final int m_UPLOAD_TYPE_UID = 1;
	private static final int m_UPLOAD_TYPE_ACTIVE_USER = 2;
	private static final int m_UPLOAD_TYPE_FIRST_ACTIVE = 3;
	private static final int m_UPLOAD_TYPE_ERROR = 4;
	private static final String mURL_ROOT_PATH_PUBLIC = "http://payment.paysdk.example/api/sdk";
	private AsyncHttpClient client;
	private final ConfigXmlParser parser;

	public CocosHttpClient(Context context, int maxConnections, int connectionTimeout) {
		if (client == null) {
			client = new AsyncHttpClient();
		}
		client.setMaxConnections(maxConnections);
		client.setTimeout(connectionTimeout);
	    // The test config is read once here, so later edits to test_config.xml are not seen by
	    // this client.
	    parser = new ConfigXmlParser(context, ConfigXmlParser.FILENAME);
	}
	
	private String getAbsoluteUrl(String relativeUrl) {
		try {
	    if (Boolean.parseBoolean(parser.getTestMode()) && !TextUtils.isEmpty(parser.getTestServer())) {
	    		LogTag.verbose("absolute url: " + parser.getTestServer() + relativeUrl);
	    		return parser.getTestServer() + relativeUrl;
	    }
		} catch (Exception e) {
			// it's ok
		}
		try {
	    if (Boolean.parseBoolean(parser.getTestMode())) {
	    	 LogTag.verbose("absolute url: " + mURL_ROOT_PATH_PUBLIC + relativeUrl);
	    }
		} catch (Exception e) {
			// it's ok
		}
		return mURL_ROOT_PATH_PUBLIC + relativeUrl;
	}

	/**
	 * A type missing from the switch, such as 11, sends nothing and responseHandler is never
	 * called. For /upload types the uptype entry is written into the caller's own params object,
	 * so it remains there after the call.
	 */
	public void post(int type, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		try {
	    if (Boolean.parseBoolean(parser.getTestMode())) {
			    // Request logging happens only in test mode.
			    LogTag.verbose("post[%d]: { %s }", type, params);
	    }
		} catch (Exception e) {
			// it's ok
		}
		switch (type) {
		case 0:
			client.post(getAbsoluteUrl("/config"), params, responseHandler);
			break;
		case 1:
			client.post(getAbsoluteUrl("/order"), params, responseHandler);
			break;
		case 2:
			client.post(getAbsoluteUrl("/status"), params, responseHandler);
			break;
		case 3:
			client.post(getAbsoluteUrl("/switchtime"), params, responseHandler);
			break;
		case 4:
			client.post(getAbsoluteUrl("/switchresult"), params, responseHandler);
			break;
		case 5:
			params.put("uptype", String.valueOf(m_UPLOAD_TYPE_LOG));
			client.post(getAbsoluteUrl("/upload"), params, responseHandler);
			break;
		case 6:
			params.put("uptype", String.valueOf(m_UPLOAD_TYPE_UID));
			client.post(getAbsoluteUrl("/upload"), params, responseHandler);
			break;
		case 7:
			params.put("uptype", String.valueOf(m_UPLOAD_TYPE_ACTIVE_USER));
			client.post(getAbsoluteUrl("/upload"), params, responseHandler);
			break;
		case 8:
			client.post(getAbsoluteUrl("/updateresult"), params, responseHandler);
			break;
		case 9:
			params.put("uptype", String.valueOf(m_UPLOAD_TYPE_FIRST_ACTIVE));
			client.post(getAbsoluteUrl("/upload"), params, responseHandler);
			break;
		case 10:
			params.put("uptype", String.valueOf(m_UPLOAD_TYPE_ERROR));
			client.post(getAbsoluteUrl("/upload"), params, responseHandler);
			break;
		case 12:
			client.post(getAbsoluteUrl("/customtheme"), params, responseHandler);
			break;
		case 100:
			client.post(getAbsoluteUrl("/syncSdkInfo"), params, responseHandler);
			break;
		case 101:
			client.post(getAbsoluteUrl("/postPayType"), params, responseHandler);
			break;
		case 102:
			client.post(getAbsoluteUrl("/uploadCrashInfo"), params, responseHandler);
			break;
		case 200:
			client.post(getAbsoluteUrl("/requestEvent"), params, responseHandler);
			break;
		case 201:
			client.post(getAbsoluteUrl("/uploadEvent"), params, responseHandler);
			break;
		case 103:
			client.post(getAbsoluteUrl("/exit"), params, responseHandler);
			break;
		}
	}
}
