/*
 * Keeps app log lines in one SQLite table through a single shared helper and returns them newest
 * first. Callers get the instance from getInstance, which wraps the application context so the
 * singleton does not hold an Activity. Every public method is synchronized on that one instance,
 * so an insert and its trim step never interleave with a read or a clear. insertLog caps the table
 * size as it writes, so no separate cleanup call is needed.
 */
package com.cyvovik.bydautolock.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class LogDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "byd_autolock_logs.db";
    /**
     * Raising this number makes onUpgrade drop and recreate the table, which discards every stored
     * log.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_LOGS = "logs";
    private static final String KEY_ID = "id";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_TAG = "tag";
    private static final String KEY_MESSAGE = "message";

    private static LogDatabaseHelper instance;

    public static synchronized LogDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LogDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String create = "CREATE TABLE " + TABLE_LOGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_TIMESTAMP + " INTEGER,"
                + KEY_TAG + " TEXT,"
                + KEY_MESSAGE + " TEXT" + ")";
        // The id column autoincrements, so ids grow in insertion order; the trim in insertLog
        // relies on that to find the oldest rows.
        db.execSQL(create);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration here: old rows are lost and an empty table is rebuilt with the
        // current schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
        onCreate(db);
    }

    // 새로운 로그 삽입
    public synchronized void insertLog(String tag, String message) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, System.currentTimeMillis());
        values.put(KEY_TAG, tag);
        values.put(KEY_MESSAGE, message);
        db.insert(TABLE_LOGS, null, values);

        // 로그가 20,000개를 넘으면 오래된 로그 삭제
        String countQuery = "SELECT COUNT(*) FROM " + TABLE_LOGS;
        // The count is taken after the insert, so it includes the row just written.
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        if (count > 20000) {
            // Deleting down to 19,000 rather than 20,000 keeps the trim from running again on
            // every following insert; for example, a count of 20,001 gives 20,001 - 20,000 + 1,000
            // = 1,001 rows deleted, which leaves 19,000.
            int deleteCount = count - 20000 + 1000; // 1,000개 여유를 두고 삭제
            // The oldest rows are chosen by ascending id, which follows insertion order, not by
            // timestamp.
            String deleteQuery = "DELETE FROM " + TABLE_LOGS + " WHERE " + KEY_ID + " IN (" +
                    "SELECT " + KEY_ID + " FROM " + TABLE_LOGS + " ORDER BY " + KEY_ID + " ASC LIMIT " + deleteCount + ")";
            db.execSQL(deleteQuery);
        }
    }

    // 모든 로그 가져오기 (최신순)
    public synchronized List<LogEntry> getAllLogs() {
        List<LogEntry> logList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Orders by the stored System.currentTimeMillis value and loads the whole table into the
        // list, which is at most about 20,000 rows given the trim in insertLog.
        Cursor cursor = db.query(TABLE_LOGS, null, null, null, null, null, KEY_TIMESTAMP + " DESC");
        if (cursor != null) {
            int idIdx = cursor.getColumnIndex(KEY_ID);
            int timeIdx = cursor.getColumnIndex(KEY_TIMESTAMP);
            int tagIdx = cursor.getColumnIndex(KEY_TAG);
            int msgIdx = cursor.getColumnIndex(KEY_MESSAGE);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIdx);
                long timestamp = cursor.getLong(timeIdx);
                String tag = cursor.getString(tagIdx);
                String message = cursor.getString(msgIdx);
                logList.add(new LogEntry(id, timestamp, tag, message));
            }
            cursor.close();
        }
        return logList;
    }

    // 최근 N개 로그 가져오기 (최신순)
    public synchronized List<LogEntry> getRecentLogs(int limit) {
        List<LogEntry> logList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // The limit is sent as the SQL LIMIT text; with descending timestamp order this yields the
        // newest limit rows.
        Cursor cursor = db.query(TABLE_LOGS, null, null, null, null, null, KEY_TIMESTAMP + " DESC", String.valueOf(limit));
        if (cursor != null) {
            int idIdx = cursor.getColumnIndex(KEY_ID);
            int timeIdx = cursor.getColumnIndex(KEY_TIMESTAMP);
            int tagIdx = cursor.getColumnIndex(KEY_TAG);
            int msgIdx = cursor.getColumnIndex(KEY_MESSAGE);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIdx);
                long timestamp = cursor.getLong(timeIdx);
                String tag = cursor.getString(tagIdx);
                String message = cursor.getString(msgIdx);
                logList.add(new LogEntry(id, timestamp, tag, message));
            }
            cursor.close();
        }
        return logList;
    }

    // 로그 전체 초기화
    public synchronized void clearLogs() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row but keeps the table.
        db.delete(TABLE_LOGS, null, null);
    }
}
