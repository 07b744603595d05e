package com.valriza.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valriza.Config;
import com.valriza.util.FileUtil;

/**
 * Keeps the database file in the SDK's shared db/ folder, so every app that embeds the SDK opens
 * the same database.
 */
public abstract class CocosSQLiteOpenHelper extends SQLiteOpenHelper {
	public CocosSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, new FileUtil(context, Config.DB_DIR).getFile(name).getAbsolutePath(), factory, version);
	}
}
