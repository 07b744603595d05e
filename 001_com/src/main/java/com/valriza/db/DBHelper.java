/*
 * Wraps a SQLite database whose stored values are AES-encrypted with PBAESUtils: strings, integers
 * and longs are encrypted before writing, and where-arguments are encrypted before comparing, so
 * matching happens between encrypted forms. Each write method (insert, update, delete) locks on
 * the table name and encrypts its inputs. It then opens the shared database through DBManager,
 * runs the operation and closes it in a finally block, returning -1 if the operation throws. query
 * reads through the db field as last set by openDb and neither opens nor closes it, so callers
 * pair it with openDb and closeDb themselves. Creating or upgrading the schema drops and recreates
 * the app_info table.
 */
package com.valriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.valriza.LogTag;
import com.valriza.util.PBAESUtils;

import java.util.Map;
import java.util.Set;

/**
 * The database class that manages database creation and upgrade for all data.
 */
public class DBHelper extends CocosSQLiteOpenHelper {

    private static final String DATABASE_NAME = "punchbox.db";
    /**
     * Version given to the open helper; onUpgrade rebuilds app_info for any old version up to
     * DATABASE_BASE_VERSION and then expects to have reached this number.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Database base version is 2.
     */
    private static final int DATABASE_BASE_VERSION = 2;

    /**
     * seed key for AES encryption
     */
    private static final String SEED = "<AES_SEED>";

    /**
     * The table for app info.
     */
    private static final String CREATE_APP_INFO_TABLE = "CREATE TABLE "
            + AppInfoColumns.TABLE_NAME + "(" + AppInfoColumns._ID
            + " INTEGER PRIMARY KEY, " + AppInfoColumns.APP_ID + " TEXT, "
            + AppInfoColumns.APP_CHANNEL + " TEXT, "
            + AppInfoColumns.APP_VERSION + " TEXT, "
            + AppInfoColumns.PROVINCE + " TEXT, "
            + AppInfoColumns.SDK_TYPE + " INTEGER, "
            + AppInfoColumns.PACKAGE_NAME + " TEXT, "
            + AppInfoColumns.SWITCH_INTERVAL + " INTEGER DEFAULT "
            + "7200000" + ")";

    /**
     * IF EXISTS lets onCreate run the same drop-then-create steps as a real upgrade, even though
     * no table exists yet.
     */
    private static final String DROP_APP_INFO_TABLE = "DROP TABLE IF EXISTS "
            + AppInfoColumns.TABLE_NAME;

    /**
     * Shared handle set by openDb and used by insert, update, delete and query; it holds whatever
     * the most recent openDb call returned.
     */
    private SQLiteDatabase db;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Hands this helper to DBManager; openDb and closeDb later reach the database only through
        // DBManager.getInstance().
        DBManager.initializeInstance(this);
    }

    /**
     * PBAESUtils.encrypt takes the seed first and the value second, the reverse of this method's
     * parameter order.
     */
    private String encrypt(String value, String seed) {
        return PBAESUtils.encrypt(seed, value);
    }

    /**
     * Closes the current database for no further operations.
     */
    public void closeDb() {
        DBManager.getInstance().closeDatabase();
    }

    /**
     * True when the index-th "?" of the where clause stands for the "_id" column, whose plain row
     * id is stored unencrypted.
     */
    private static boolean isIdArgument(String whereClause, int index) {
        // A limit of -1 keeps trailing empty pieces, so the piece at index i is the text before
        // the (i+1)-th placeholder, and matches() requires that piece to end in "_id =". Example:
        // "_id=? AND app_id=?" splits into "_id=", " AND app_id=" and "". Index 0 matches, but
        // index 1 does not, because the \W guard rejects the "p" in front of "_id".
        String[] parts = whereClause.split("\\?", -1);
        return index < parts.length
                && parts[index].matches("(?s)(.*\\W)?" + BaseColumns._ID + "\\s*=\\s*");
    }

    public String decrypt(String value) {
        // Uses the same default SEED as the write methods, so it reverses values written without
        // an explicit seed.
        return decrypt(value, SEED);
    }

    public String decrypt(String value, String seed) {
        return PBAESUtils.decrypt(seed, value);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return delete(table, whereClause, whereArgs, SEED);
    }

    public int delete(String table, String whereClause, String[] whereArgs,
            String seed) {
        // Serializes calls that pass the same String object, such as the AppInfoColumns.TABLE_NAME
        // constant, so one call's open, delete and close do not interleave with another's.
        synchronized (table) {
            // The caller's whereArgs array is overwritten in place with encrypted text, so it no
            // longer holds plain values after this call.
            if (whereArgs != null) {
                for (int i = 0; i < whereArgs.length; i++) {
                    // The argument of "_id" need not be encrypted.
                    if (isIdArgument(whereClause, i)) {
                        continue;
                    }
                    whereArgs[i] = encrypt(whereArgs[i], seed);
                }
            }

            // Stays -1 if opening or deleting throws, because the exception is only logged;
            // otherwise it holds the number of deleted rows.
            int result = -1;
            try {
                openDb();
                result = db.delete(table, whereClause, whereArgs);
            } catch (Exception e) {
                LogTag.error("db delete error", e);
            } finally {
                // Closing in finally pairs every openDb with a closeDb, even when the operation
                // throws.
                closeDb();
            }
            return result;
        }
    }

    public ContentValues encrypt(ContentValues values) {
        return encrypt(values, SEED);
    }

    public ContentValues encrypt(ContentValues values, String seed) {
        // Builds a new ContentValues instead of changing the caller's. Integer and Long values
        // become decimal text before encryption, and keys of any other type, including null, are
        // left out. Example: {app_id="a", sdk_type=1, flag=true} gives encrypted "a" and encrypted
        // "1", with no flag entry.
        ContentValues encryptValues = new ContentValues();
        Set<Map.Entry<String, Object>> valueSet = values.valueSet();
        Object object;
        String key;
        for (Map.Entry<String, Object> entryValue : valueSet) {
            key = entryValue.getKey();
            // Looking the value up by key returns the same object as entryValue.getValue().
            object = values.get(key);
            if (object instanceof String) {
                encryptValues.put(key, encrypt((String) object, seed));
            } else if (object instanceof Integer) {
                encryptValues.put(key, encrypt(String.valueOf(object), seed));
            } else if (object instanceof Long) {
                encryptValues.put(key, encrypt(String.valueOf(object), seed));
            } else {
                continue;
            }
        }

        return encryptValues;
    }

    /**
     * Insert new item into the database.
     * 
     * @param table the table name
     * @param nullColumnHack SQL doesn't accept null values, so if you are
     *            inserting a row with all values null, you should specify one
     *            column name to be explicitly set to null in the result.
     * @param values values to be inserted in the table
     * @return the new row's id, -1 if an error occurred
     */
    public long insert(String table, String nullColumnHack,
            ContentValues values) {
        return insert(table, nullColumnHack, values, SEED);
    }

    public long insert(String table, String nullColumnHack,
            ContentValues values, String seed) {
        synchronized (table) {
            long result = -1;
            // Encryption runs outside the try block, so an exception from PBAESUtils reaches the
            // caller instead of being logged and turned into -1.
            ContentValues encryptValues = encrypt(values, seed);
            try {
                openDb();
                result = db.insert(table, nullColumnHack, encryptValues);
            } catch (Exception e) {
                LogTag.error("db insert error", e);
            } finally {
                closeDb();
            }
            return result;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogTag.info("Bootstrapping database version: " + DATABASE_VERSION);
        // A new database is treated as an upgrade from version 0, so creation takes the
        // drop-and-create path in onUpgrade.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogTag.info("Upgrading from version " + oldVersion + " to " + newVersion
                + ", data will be lost!");

        // Any start from 0 to 2 discards all app_info rows and rebuilds the table, then raises
        // oldVersion to 3. Example: 2 to 3 drops the table, recreates it and sets oldVersion to 3,
        // which equals newVersion, so no error is logged.
        if (oldVersion <= DATABASE_BASE_VERSION) {
            // drop the table
            db.execSQL(DROP_APP_INFO_TABLE);
            // recreate it
            db.execSQL(CREATE_APP_INFO_TABLE);

            oldVersion = DATABASE_BASE_VERSION + 1;
        }

        // Only versions up to 2 have upgrade steps; a start such as 3 with a target of 4 leaves
        // the schema unchanged and only logs this error.
        if (oldVersion != newVersion) {
            // something went wrong
            LogTag.error("error upgrading the database to version " + newVersion);
        }
    }

    public void openDb() {
        // Stores the handle in the shared field instead of returning it; the next operation on
        // this helper uses it.
        db = DBManager.getInstance().openDatabase();
    }

    public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy) {
        return query(table, columns, selection, selectionArgs, groupBy, having,
                orderBy, SEED);
    }

    public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String seed) {
        // Every selection argument is encrypted in place here, with no _id exception as in delete
        // and update.
        if (selectionArgs != null) {
            for (int i = 0; i < selectionArgs.length; i++) {
                selectionArgs[i] = encrypt(selectionArgs[i], seed);
            }
        }

        Cursor cursor = null;
        try {
            // Runs on db as last set by openDb, so the cursor is readable only while the database
            // stays open; null is returned if the query throws.
            cursor = db.query(table, columns, selection, selectionArgs,
                    groupBy, having, orderBy);
        } catch (Exception e) {
            LogTag.error("db query error", e);
        }

        return cursor;
    }

    public int update(String table, ContentValues values,
            String whereClause, String[] whereArgs) {
        return update(table, values, whereClause, whereArgs, SEED);
    }

    public int update(String table, ContentValues values,
            String whereClause, String[] whereArgs, String seed) {
        synchronized (table) {
            int result = -1;

            ContentValues encryptValues = encrypt(values, seed);
            
            if (whereArgs != null) {
                for (int i = 0; i < whereArgs.length; i++) {
                    // The argument of "_id" need not be encrypted.
                    if (isIdArgument(whereClause, i)) {
                        continue;
                    }
                    whereArgs[i] = encrypt(whereArgs[i], seed);
                }
            }

            try {
                openDb();
                // Returns the number of rows changed, or -1 if opening or updating throws.
                result = db.update(table, encryptValues, whereClause,
                        whereArgs);
            } catch (Exception e) {
                LogTag.error("db update error", e);
            } finally {
                closeDb();
            }
            return result;
        }
    }

    /**
     * Column names of app_info; _ID comes from BaseColumns, and SWITCH_INTERVAL defaults to
     * 7200000 through CREATE_APP_INFO_TABLE.
     */
    public static final class AppInfoColumns implements BaseColumns {

        public static final String TABLE_NAME = "app_info";
                /**
                 * Two placeholders, app_id then package_name, so whereArgs must follow that order;
                 * neither is _id, so update and delete encrypt both arguments.
                 */
                public static final String WHERE_CLAUSE =
                        AppInfoColumns.APP_ID + "=? AND "
                                + AppInfoColumns.PACKAGE_NAME + "=?";

        public static final String APP_ID = "app_id";
        public static final String APP_CHANNEL = "app_channel";
        public static final String APP_VERSION = "app_version";
        public static final String PROVINCE = "province";
        public static final String SDK_TYPE = "sdk_type";
        public static final String PACKAGE_NAME = "package_name";
        public static final String SWITCH_INTERVAL = "switch_interval";
    }

}
