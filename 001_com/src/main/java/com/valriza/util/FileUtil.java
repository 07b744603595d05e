/*
 * Manages one base folder on external storage: the SD card root, then Config.ROOT_FOLDER, then a
 * path the caller gives. It finds, creates, reads, writes and deletes files inside that folder.
 * Most instance methods lock on the base File object, so file operations on one instance run one
 * at a time; getFilePath locks the instance instead. Two static helpers pick an app cache or files
 * directory and prefer external storage when it is usable.
 */
package com.valriza.util;

import android.content.Context;

import com.valriza.Config;
import com.valriza.LogTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class FileUtil {
	private File sdcardPath;

	/**
	 * Throws RuntimeException when the SD card entry is missing or not writable, or when the
	 * folder cannot be created. Any other setup failure is rethrown the same way, so construction
	 * only succeeds once the base path exists.
	 */
	public FileUtil(Context context, String path) {
		Map<String,File> mapFilePath=ExternalStorage.getAllStorageLocations();
		File rootSdCard=mapFilePath.get(ExternalStorage.SD_CARD);
		if(rootSdCard==null||!rootSdCard.exists()||!rootSdCard.canWrite()){
			throw new RuntimeException(rootSdCard+" mkdirs error");
		}
		try{
			this.sdcardPath = new File(new File(rootSdCard,
					Config.ROOT_FOLDER), path);
			if(this.sdcardPath != null && !this.sdcardPath.exists()){
				if(!this.sdcardPath.mkdirs()){
					throw new RuntimeException(this.sdcardPath+" mkdirs error");
				}
			}
		}catch(Exception e){
			throw new RuntimeException(this.sdcardPath+" mkdirs error");
		}
	}

	/**
	 * Failure is only logged, so getFile still returns the path even when no file was made.
	 */
	private void createFile(File target) {
		try {
			if (target != null && !target.exists() && !target.createNewFile()) {
				LogTag.warn("Create New File " + target + " failed");
			}
		} catch (IOException e) {
			LogTag.error("create file error", e);
		}
	}

	/**
	 * Returns null for a null context. Otherwise it returns the external cache directory when
	 * ExternalStorage reports it available and writable, and the internal one if not.
	 */
	public static File getCacheDir(Context context) {
		if (context == null) {
			return null;
		}
		if ((ExternalStorage.isAvailable() && ExternalStorage.isWritable())) {
			return context.getExternalCacheDir();
		}
		return context.getCacheDir();
	}

	public static File getFileDir(Context context) {
		if (context == null) {
			return null;
		}
		if (ExternalStorage.isAvailable() && ExternalStorage.isWritable()) {
			return context.getExternalFilesDir(null);
		}
		return context.getFilesDir();
	}

	public void clearCache() {
		File[] files = this.sdcardPath.listFiles();
		if (files != null)
			for (File f : files)
				if (f != null)
					f.delete();
	}

	/**
	 * Cache entries are named by the decimal hash code of the given name. For example, "abc" has
	 * hashCode 96354, so the file 96354 in the base folder is removed.
	 */
	public void deleteCache(String file) {
		if (file != null) {
			String f = String.valueOf(file.hashCode());
			if (this.sdcardPath.isDirectory()) {
				File target = new File(this.sdcardPath, f);
				LogTag.debug("f=" + target);
				if (target != null && target.exists())
					target.delete();
			}
		}
	}

	/**
	 * Deletes depth-first, removing children before their directory. The recursive calls take the
	 * same lock again, which Java monitors allow.
	 */
	public void deleteFile(File target) {
		synchronized (sdcardPath) {
			if (target != null && target.exists()) {
				if (target.isFile()) {
					if (!target.delete())
						LogTag.warn("Delete File " + target + " failed");
				} else if (target.isDirectory()) {
					final File[] files = target.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteFile(files[i]);
					}
					target.delete();
				}
			}
		}
	}

	public File getFile(String target) {
		return getFile(target, false);
	}

	/**
	 * Returns null for a null name or when the base path is not a directory. With create set, an
	 * empty file is made directly under the base folder. A name whose subfolders are missing fails
	 * there and is only logged.
	 */
	public File getFile(String target, boolean create) {
		synchronized (sdcardPath) {
			if (target != null) {
				if (this.sdcardPath == null) {
					LogTag.warn(this.sdcardPath + " is null");
				} else if (this.sdcardPath.isDirectory()) {
					File targetFile = new File(this.sdcardPath, target);
					if (create) {
						createFile(targetFile);
					}
					return targetFile;
				}
			}
		}
		return null;
	}

	public synchronized File getFilePath() {
		return this.sdcardPath;
	}

	/**
	 * Reads as many bytes as available reports, in a single read, and decodes them with the
	 * platform charset. Any error gives null.
	 */
	public String readData(File target) {
		synchronized (sdcardPath) {
			String result = null;
			try {
				FileInputStream fin = new FileInputStream(target);
				int length = fin.available();
				byte[] buf = new byte[length];
				fin.read(buf);
				fin.close();
				result = new String(buf);
			} catch (Exception e) {
				LogTag.error("read data error: ", e);
			}
			return result;
		}
	}

	/**
	 * Creates the target under the base folder first, then appends to it or truncates it. Errors
	 * are logged, not thrown.
	 */
	public void writeData(String data, String target, boolean append) {
		synchronized (sdcardPath) {
			try {
				FileWriter fw = new FileWriter(getFile(target, true), append);
				fw.write(data);
				fw.flush();
				fw.close();
			} catch (Exception e) {
				LogTag.error("write data error: ", e);
			}
		}
	}
}
