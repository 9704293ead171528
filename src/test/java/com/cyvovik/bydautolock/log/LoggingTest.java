/*
 * Each test resets process state through TestCloud.freshProcess and then works on the
 * LogDatabaseHelper singleton. One test writes through LogManager and polls the table for each
 * row. Another bulk-inserts rows straight into the logs table to reach the trim threshold cheaply.
 * The third checks keyword categorisation with no database at all.
 */
package com.cyvovik.bydautolock.log;

import static com.cyvovik.bydautolock.log.LogCategory.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.cyvovik.bydautolock.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Log lines stored, trimmed past 20,000 down to 19,000, read newest first, categorised. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private Application app;
    private LogDatabaseHelper db;

    @Before
    public void freshProcess() throws Exception {
        com.cyvovik.bydautolock.TestCloud.freshProcess();
        app = RuntimeEnvironment.getApplication();
        db = LogDatabaseHelper.getInstance(app);
    }

    @Test
    public void logLinesReachDbAndReadBackNewestFirst() throws Exception {
        // init (run by the application at start) turns a stored OFF back on
        new StorageManager(app).setDebugLoggingEnabled(false);
        LogManager.init(app);
        // rows are ordered by their millisecond timestamp, so each line is stored before the next
        List<LogEntry> rows = new ArrayList<>();
        for (String m : new String[]{"first", "second", "third"}) {
            // n is the row count expected once this line has been stored.
            int n = rows.size() + 1;
            LogManager.log("T", m);
            long end = System.currentTimeMillis() + 5000;
            while ((rows = db.getAllLogs()).size() < n && System.currentTimeMillis() < end) Thread.sleep(5);
            Thread.sleep(2);
        }
        List<String> got = new ArrayList<>();
        for (LogEntry e : rows) got.add(e.getTag() + ":" + e.getMessage());
        assertEquals(Arrays.asList("T:third", "T:second", "T:first"), got);
    }

    @Test
    public void rowsTrimmedOnlyPast20000DownTo19000OldestFirst() {
        SQLiteDatabase w = db.getWritableDatabase();
        // Inserts 19,999 rows in one transaction with timestamps 1 to 19999, so they are older
        // than the rows added through insertLog afterwards.
        w.beginTransaction();
        ContentValues v = new ContentValues();
        for (int i = 0; i < 19_999; i++) {
            v.put("timestamp", i + 1L);
            v.put("tag", "T");
            v.put("message", "m" + i);
            w.insert("logs", null, v);
        }
        w.setTransactionSuccessful();
        w.endTransaction();
        db.insertLog("T", "m19999");
        // At exactly 20,000 rows nothing is trimmed yet. The next insert crosses the limit.
        assertEquals(20_000, db.getAllLogs().size());
        db.insertLog("T", "m20000");
        List<LogEntry> rows = db.getAllLogs();
        // Trimming 20,001 rows down to 19,000 removes 1,001 rows.
        assertEquals(19_000, rows.size());
        // the 1,001 oldest (m0..m1000) are gone
        assertEquals("m1001", rows.get(rows.size() - 1).getMessage());
    }

    @Test
    public void categoryByKeywordGroupsFirstGroupWins() {
        // Null and text with no keyword both give OTHER.
        assertEquals(OTHER, of(null));
        assertEquals(OTHER, of("hello"));
        // The text holds words from several groups. NETWORK wins because its group is checked
        // first.
        assertEquals(NETWORK, of("상태 조회 잠금 설정 RSSI"));
        assertEquals(NETWORK, of("잠금 재시도"));
        // Without network words, the action group is matched before the system and signal groups.
        assertEquals(ACTION, of("서비스 잠금 명령"));
        assertEquals(SYSTEM, of("설정 RSSI"));
        assertEquals(SIGNAL, of("BLE 스캔"));
        // "이미 " needs its trailing space
        assertEquals(ACTION, of("이미 잠겨 있음"));
        assertEquals(OTHER, of("이미지"));
    }
}
