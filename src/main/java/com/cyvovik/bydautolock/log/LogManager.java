/*
 * Sends each message to logcat at once. After init has stored the application context, it also
 * queues a database insert on one background thread, so callers never wait on SQLite and rows are
 * written in call order. init also forces the stored debug-logging flag on.
 */
package com.cyvovik.bydautolock.log;

import android.content.Context;
import android.util.Log;

import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogManager {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static Context appContext;

    public static void init(Context context) {
        // Store the application context to access the DB
        appContext = context.getApplicationContext();
        // 디버그 로깅은 항상 ON. 저장값이 OFF면 ON으로 올린다.
        try {
            StorageManager sm = new StorageManager(appContext);
            if (!sm.isDebugLoggingEnabled()) sm.setDebugLoggingEnabled(true);
        } catch (Exception ignored) {}
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
        // Before init runs, messages reach logcat only and are not stored.
        if (appContext != null) {
            executor.execute(() -> {
                try {
                    StorageManager sm = new StorageManager(appContext);
                    // The flag is read again for every message on the worker thread, so turning it
                    // off stops storing from the next queued message on.
                    if (sm.isDebugLoggingEnabled()) {
                        LogDatabaseHelper dbHelper = LogDatabaseHelper.getInstance(appContext);
                        dbHelper.insertLog(tag, message);
                    }
                } catch (Exception e) {
                    Log.e("LogManager", "Failed to write log to DB", e);
                }
            });
        }
    }
}
