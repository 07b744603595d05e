/*
 * Runs a theme download on an AsyncTask worker thread. It finds the app's storage folder through
 * FileUtil and fetches a URL into a temp file. It then checks the file's MD5 against the expected
 * value, moves it into place as customtheme.co, and writes the encrypted MD5 to theme_info.xml
 * before calling an optional listener. App info comes from setAppInfo or from the CocosInterface
 * given to the constructor; without it nothing is downloaded. Cancellation is checked while bytes
 * are copied, and failures are logged rather than reported to the caller.
 */
package com.valriza.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.valriza.Config;
import com.valriza.IAppInfo;
import com.valriza.LogTag;
import com.valriza.ThemeXmlParser;
import com.valriza.framework.CocosInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadTask extends AsyncTask<String, Integer, String> {

	private Context mContext = null;
	private FileUtil mFileUtil;
	private IAppInfo appInfo;
	/**
	 * Set only by the CocosInterface constructor; doInBackground uses it to fetch app info when
	 * none was set.
	 */
	private CocosInterface ccInc;

	private final static int BUFFER_SIZE = 8192; // 8192/8K
	private DownloadListener mDownloadListener = null;

	public interface DownloadListener {
		public void onDownloadComplete();
	}

	public DownloadTask(CocosInterface cocosInterface) {
		this(cocosInterface.getActivity());
		ccInc = cocosInterface;
	}

	public DownloadTask(Context context) {
		mContext = context;
	}

    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException{
       copyStream(inputStream, outputStream, new byte[BUFFER_SIZE], BUFFER_SIZE);
    }

    /**
     * If the task is cancelled between chunks, the copy stops early and leaves a partial output.
     * Both streams are closed on every path, and close errors are ignored.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream,
        byte[] buffer, int bufferSize) throws IOException{
        try {
            int readLen;
            while ((readLen = inputStream.read(buffer, 0, bufferSize)) != -1) {
                if (isCancelled()) {
                    inputStream.close();
                    return;
                }
                outputStream.write(buffer, 0, readLen);
            }
            outputStream.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // ignore.
            }
        }
    }

    /**
     * Only an HTTP 200 response writes anything. The temp file is made in the same folder as the
     * target so that renameTo can work; when it fails, the bytes are copied instead. In finally,
     * the temp file is deleted and the connection closed on every path.
     */
    private void download(final Context context, final String strUrl, final String md5, final File outputFile) {
        LogTag.debug("download(): url=%s, md5=%s, output=%s", strUrl, md5, outputFile);
        File tempOutput = null;
        HttpURLConnection urlConnection = null;
        try {
            final URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            LogTag.debug("Connection Response code: " + urlConnection.getResponseCode());
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                tempOutput = File.createTempFile("download", ".tmp", mFileUtil.getFilePath());
                copyStream(new BufferedInputStream(urlConnection.getInputStream()),
                    new BufferedOutputStream(new FileOutputStream(tempOutput)));

                LogTag.debug("temp file md5: " + MD5.getFileMD5(tempOutput));
                // A wrong checksum, or an existing target that cannot be written, leaves the old
                // file as it was. md5 must not be null, since a null value throws inside the try
                // and is only logged.
                if(!md5.equals(MD5.getFileMD5(tempOutput))
                    || (outputFile.exists() && !outputFile.canWrite())) {
                    return ;
                }
                boolean isDownloadSuccess = true;
                if (!tempOutput.renameTo(outputFile)) {
                    copyStream(
                        new BufferedInputStream(new FileInputStream(tempOutput)),
                        new BufferedOutputStream(new FileOutputStream(outputFile)));
                    if(outputFile.exists() && !isCancelled()) {
                        LogTag.info("Custom theme download success.");
                    } else {
                        LogTag.info("Custom theme download fail. output exists: %b, canwrite: %b",
                            outputFile.exists(), outputFile.canWrite());
                        isDownloadSuccess = false;
                    }
                } else {
                    LogTag.info("Custom theme download success.");
                }
                // The MD5 is stored encrypted. A new theme_info.xml is written when it holds no
                // MD5 yet; otherwise the stored value is replaced.
                if (isDownloadSuccess) {
                    ThemeXmlParser parser = new ThemeXmlParser(context, "theme_info.xml");
                    String md5Compare = parser.getMd5();
                    if (TextUtils.isEmpty(md5Compare)) {
                       Map<String, String> paramsMap = new HashMap<String, String>();
                       paramsMap.put("theme_md5", PBAESUtils.encrypt("<THEME_KEY>", md5));
                       parser.createXml(paramsMap);
                    } else {
                       parser.setMd5(PBAESUtils.encrypt("<THEME_KEY>", md5));
                    }
                    // Runs on the background thread, not the UI thread, because download is called
                    // from doInBackground.
                    if (mDownloadListener != null) {
                       mDownloadListener.onDownloadComplete();
                    }
                }
            }
        } catch (final Exception e) {
            LogTag.error("download error: " + e.toString());
        } finally {
            try {
                if (tempOutput != null) {
                    tempOutput.delete();
                }
            } catch(final Exception ioe) {

            }
            try {
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (final Exception e) {}
        }
    }

	@Override
	protected String doInBackground(String... params) {
		if (ccInc != null && appInfo == null)
			appInfo = ccInc.getAppInfo();
		if (appInfo != null) {
			try {
				// FileUtil throws RuntimeException when the SD card root is missing or the folder
				// cannot be created; the task then ends without downloading.
				mFileUtil = new FileUtil(mContext,
						Config.LAYOUT_DIR + appInfo.getPackage()
								+ File.separator);
			} catch (RuntimeException e) {
				LogTag.error("no writable storage for the theme: ", e);
				return null;
			}
			File outputFile = mFileUtil.getFile("customtheme.co", true);
			download(mContext, params[0], params[1], outputFile);
		}
		return null;
	}

	public void setAppInfo(IAppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public void setDownloadListener(DownloadListener downloadListener) {
		this.mDownloadListener = downloadListener;
	}
}
