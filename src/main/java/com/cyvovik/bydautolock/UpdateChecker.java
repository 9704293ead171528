/*
 * Runs a user-started update check. A background thread fetches a JSON version manifest over HTTP
 * and compares its versionCode with the installed build's. It then switches to the UI thread to
 * show either a download dialog or an up-to-date dialog. Failures, from a non-200 status to
 * unparsable JSON, are reported through fail as a short toast, and dialog buttons open links
 * through open.
 */
package com.cyvovik.bydautolock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 업데이트 확인 — version.json을 받아
 * 현재 빌드(versionCode)보다 새 버전이 있으면 다이얼로그 + 다운로드 링크.
 */
public final class UpdateChecker {
    // The system property byd.update.url, when set, points the check elsewhere (e.g. the stand-in).
    private static final String VERSION_URL =
            System.getProperty("byd.update.url", "https://app-updates.example/version.json");
    private static final String NOTICE_URL =
            "https://app-updates.example/";

    private UpdateChecker() {}

    public static void check(Activity act) {
        Toast.makeText(act, "업데이트 확인 중…", Toast.LENGTH_SHORT).show();
        // Network work must run off the main thread on Android; the toast above is shown first,
        // before the thread starts.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(VERSION_URL).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("Cache-Control", "no-cache");

                // getResponseCode sends the request; only 200 counts as success, so a redirect or
                // any other status ends in fail.
                int code = c.getResponseCode();
                if (code != 200) { fail(act, "서버 응답 " + code); return; }

                StringBuilder sb = new StringBuilder();
                // The reader is closed even when reading the body fails.
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    String ln;
                    while ((ln = r.readLine()) != null) sb.append(ln).append('\n');
                }

                JSONObject j = new JSONObject(sb.toString());
                // A missing versionCode gives -1, e.g. with installed 5 the test -1 > 5 is false
                // and the up-to-date dialog appears.
                final int newVc = j.optInt("versionCode", -1);
                final String newVn = j.optString("versionName", "?");
                final String notes = j.optString("notes", "");
                // Without apkUrl the download button opens the notice page instead.
                final String apkUrl = j.optString("apkUrl", NOTICE_URL);

                int cur;
                // If the installed version cannot be read, cur is -1, so any manifest code of 0 or
                // more counts as newer.
                try { cur = act.getPackageManager()
                        .getPackageInfo(act.getPackageName(), 0).versionCode; }
                catch (Exception e) { cur = -1; }
                final int fCur = cur;

                act.runOnUiThread(() -> {
                    // The activity may have closed while the request ran, so no dialog is shown on
                    // a finishing one.
                    if (act.isFinishing()) return;
                    // Strictly greater: an equal versionCode is treated as already up to date.
                    if (newVc > fCur) {
                        new AlertDialog.Builder(act)
                                .setTitle("새 버전 v" + newVn + " 있어요")
                                .setMessage((notes.isEmpty() ? "" : notes + "\n\n")
                                        + "받아서 설치하면 업데이트됩니다.")
                                .setPositiveButton("다운로드", (d, w) -> open(act, apkUrl))
                                .setNeutralButton("공지 보기", (d, w) -> open(act, NOTICE_URL))
                                .setNegativeButton("나중에", null)
                                .show();
                    } else {
                        new AlertDialog.Builder(act)
                                .setTitle("최신 버전이에요 (v" + newVn + ")")
                                .setMessage(notes.isEmpty() ? null : notes)
                                .setPositiveButton("공지 보기", (d, w) -> open(act, NOTICE_URL))
                                .setNegativeButton("닫기", null)
                                .show();
                    }
                });
            } catch (Exception e) {
                fail(act, e.getMessage());
            }
        }).start();
    }

    private static void open(Activity act, String url) {
        try {
            // An exception from startActivity, such as no app able to handle the URL, becomes a
            // toast instead of a crash.
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(act, "링크를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    private static void fail(Activity act, String msg) {
        act.runOnUiThread(() -> {
            // Same finishing check as the dialogs; a null msg from an exception without a message
            // is shown as the text null.
            if (!act.isFinishing())
                Toast.makeText(act, "업데이트 확인 실패: " + msg, Toast.LENGTH_SHORT).show();
        });
    }
}
