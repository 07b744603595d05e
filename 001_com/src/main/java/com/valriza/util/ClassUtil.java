/*
 * Copies an input stream into a named file under the app's internal cache directory. It uses an 8
 * KB buffered loop that closes both streams whether the copy finishes or fails.
 */
package com.valriza.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ClassUtil {
	private final static int BUFFER_SIZE = 8192;

    /**
     * An existing file with the same name is truncated and overwritten; the returned File points
     * at the finished copy.
     */
    public static File copyDex(final Context context, final InputStream inputStream, final String fileName) throws Exception{
        final File internalDir = context.getCacheDir();
        final File outputFile = new File(internalDir, fileName);
        copyStream(new BufferedInputStream(inputStream), new BufferedOutputStream(new FileOutputStream(outputFile)));
        return outputFile;
    }

	 private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException{
	    copyStream(inputStream, outputStream, new byte[BUFFER_SIZE], BUFFER_SIZE);
	 }

    /**
     * Close errors are swallowed so they never hide a read or write exception already being
     * thrown. The caller should not use either stream afterwards.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream,
        byte[] buffer, int bufferSize) throws IOException{
        try {
            int readLen;
            while ((readLen = inputStream.read(buffer, 0, bufferSize)) != -1) {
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
}
