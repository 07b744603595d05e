package com.valriza.util;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valriza.ConfigXmlParser;

/**
 * Network time: the offset of the first NTP server that answers, else the device clock. In test
 * mode the server is the host of test_config.xml's test_server, so a run stays on this machine.
 */
public class TimeSync {
	private static final String[] NTP_HOSTS = { "asia.pool.ntp.org", "north-america.pool.ntp.org",
			"0.africa.pool.ntp.org" };
	private static final int TIMEOUT = 20000;
	private static TimeSync sInstance;

	private volatile boolean mSynced;
	private volatile long mNtpTime;
	private volatile long mNtpTimeReference;
	private Thread mThread;

	public static synchronized TimeSync getInstance() {
		if (sInstance == null) {
			sInstance = new TimeSync();
		}
		return sInstance;
	}

	private String[] getHosts() {
		try {
			ConfigXmlParser parser = new ConfigXmlParser(null, "test_config.xml");
			if (Boolean.parseBoolean(parser.getTestMode()) && !TextUtils.isEmpty(parser.getTestServer())) {
				return new String[] { Uri.parse(parser.getTestServer()).getHost() };
			}
		} catch (Exception e) {
			// no test config
		}
		return NTP_HOSTS;
	}

	/**
	 * Asks the servers in the background; a sync already running is not started twice.
	 */
	public synchronized void sync() {
		if (mThread != null && mThread.isAlive()) {
			return;
		}
		final String[] hosts = getHosts();
		mThread = new Thread("TimeSync") {
			@Override
			public void run() {
				SntpClient client = new SntpClient();
				for (String host : hosts) {
					if (client.requestTime(host, TIMEOUT)) {
						mNtpTime = client.getNtpTime();
						mNtpTimeReference = client.getNtpTimeReference();
						mSynced = true;
						return;
					}
				}
			}
		};
		mThread.setDaemon(true);
		mThread.start();
	}

	public long getNetworkTime() {
		if (mSynced) {
			return mNtpTime + SystemClock.elapsedRealtime() - mNtpTimeReference;
		}
		return System.currentTimeMillis();
	}

	public void onNetworkChanged() {
		if (!mSynced) {
			sync();
		}
	}
}
