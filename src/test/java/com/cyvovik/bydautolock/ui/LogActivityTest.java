/*
 * Tests the log screen over four rows inserted after a process reset. It covers chip filters, text
 * search, copying to the clipboard, clearing after a confirmation dialog, and sharing a text file
 * through a FileProvider. Setup waits until the list shows all four rows before any test runs.
 * Filter and search combine, and both copy and share act only on the rows currently shown.
 */
package com.cyvovik.bydautolock.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.TestCloud;
import com.cyvovik.bydautolock.log.LogDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The log viewer and the log export, run from the log screen over rows in the log DB. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    private LogActivity a;

    @Before
    public void openWithFourRows() throws Exception {
        TestCloud.freshProcess();
        LogDatabaseHelper db = LogDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // One message matches the action chip, one matches "rssi" and one matches the "상태" search,
        // so each check below narrows to a single row.
        for (String m : new String[]{"도어 잠금 성공", "RSSI -71 dBm", "상태 조회 실패", "서비스 시작"}) db.insertLog("T", m);
        a = Robolectric.buildActivity(LogActivity.class).setup().get();
        // Waits until the adapter holds all four rows.
        TestCloud.await(() -> shown() == 4);
    }

    private int shown() {
        return ((RecyclerView) a.findViewById(R.id.rv_system_logs)).getAdapter().getItemCount();
    }

    private void click(int id) { a.findViewById(id).performClick(); }

    private void search(String q) { ((EditText) a.findViewById(R.id.et_search_logs)).setText(q); }

    @Test
    public void chipsSearchCopyAndClearAfterConfirmation() {
        // The action chip keeps one of the four rows. Going back to all before searching tests the
        // search on its own.
        click(R.id.chip_filter_action);
        assertEquals(1, shown());
        click(R.id.chip_filter_all);
        // The search ignores case here: "rssi" matches "RSSI".
        search("rssi");
        assertEquals(1, shown());
        click(R.id.btn_log_copy);
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text ends with the shown row in "[tag] message" form, followed by a newline.
        assertTrue(cb.getPrimaryClip().getItemAt(0).getText().toString().endsWith("[T] RSSI -71 dBm\n"));

        click(R.id.btn_log_clear);
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestCloud.await(() -> "Logs cleared.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The search is cleared so that the empty list reflects the cleared database, not a
        // filter.
        search("");
        assertEquals(0, shown());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty_logs).getVisibility());
        assertTrue(LogDatabaseHelper.getInstance(a).getAllLogs().isEmpty());
    }

    @Test
    public void shareWritesTxtAndOffersItThroughFileProvider() throws Exception {
        search("상태");
        click(R.id.btn_log_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.cyvovik.bydautolock.fileprovider", uri.getAuthority());
        // Exactly one file is written under cache/logs, and its name appears after /logs/ in the
        // URI path.
        File[] files = new File(a.getCacheDir(), "logs").listFiles();
        assertEquals(1, files.length);
        assertEquals("/logs/" + files[0].getName(), uri.getPath()); // file_paths.xml: cache-path "logs"
        String txt = new String(Files.readAllBytes(files[0].toPath()), UTF_8);
        // The header gives the row count, the filter and the search term. Each row shows its
        // category in brackets, here the network category for the failed status read.
        assertTrue(txt, txt.contains("1행 / 필터:ALL 검색:상태") && txt.endsWith("[네트워크] 상태 조회 실패\n"));

        search("없는 말");
        // With no matching rows, sharing only shows a toast and starts no activity.
        click(R.id.btn_log_share);
        assertEquals("보낼 로그가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
