/*
 * Reference-counts one writable database taken from the helper given to initializeInstance, so
 * callers pair each openDatabase with a closeDatabase and the handle closes only when the count
 * returns to zero.
 */
package com.valriza.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * One shared database handle: each openDatabase counts, and the last closeDatabase closes it.
 */
public class DBManager {
	private static DBManager sInstance;
	private static DBHelper sHelper;
	private int mOpenCounter;
	private SQLiteDatabase mDatabase;

	public static synchronized void initializeInstance(DBHelper helper) {
		// Later calls keep the first helper.
		if (sInstance == null) {
			sInstance = new DBManager();
			sHelper = helper;
		}
	}

	public static synchronized DBManager getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("DBManager is not initialized, call initializeInstance(..) first.");
		}
		return sInstance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		mOpenCounter++;
		if (mOpenCounter == 1 || mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = sHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		// An unmatched close is ignored, which keeps the count from going negative.
		if (mOpenCounter == 0) {
			return;
		}
		mOpenCounter--;
		if (mOpenCounter == 0) {
			mDatabase.close();
		}
	}
}
