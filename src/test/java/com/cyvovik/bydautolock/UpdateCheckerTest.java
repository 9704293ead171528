/*
 * Tests UpdateChecker against a version feed served by one CloudStub shared by the whole class.
 * startFeed sets byd.update.url once, before any test, and creates a temp JSON file. dialogTitle
 * writes a body to that file, serves it, runs the check and waits for a new dialog, then returns
 * its title. Against the installed versionCode 1, a feed with code 2 gives the update dialog, code
 * 1 the up-to-date dialog, and a missing file a failure toast with status 404.
 */
package com.cyvovik.bydautolock;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.cyvovik.bydautolock.ui.LogActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import stubs.CloudStub;

/** The update check against the stand-in's version feed (installed versionCode is 1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    // UpdateChecker reads its URL once, at class init: one stand-in, one fixed URL for the class.
    private static CloudStub feed;
    private static Path json;

    @BeforeClass
    public static void startFeed() throws Exception {
        feed = new CloudStub(TestCloud.USER, TestCloud.PASSWORD, TestCloud.PIN,
                Collections.singletonList(TestCloud.VIN)).start(0);
        System.setProperty("byd.update.url", feed.baseUrl() + "/version.json");
        json = Files.createTempFile("version", ".json");
    }

    @AfterClass
    public static void stopFeed() throws Exception {
        feed.stop();
        Files.deleteIfExists(json);
    }

    @Before
    public void freshLogs() throws Exception { TestCloud.freshProcess(); }

    private static String dialogTitle(LogActivity a, String body) throws Exception {
        Files.write(json, body.getBytes(UTF_8));
        feed.versionFile(json);
        // Keeps the previous latest dialog so the wait ends only on a dialog opened by this check.
        Dialog before = ShadowDialog.getLatestDialog();
        UpdateChecker.check(a);
        TestCloud.await(() -> ShadowDialog.getLatestDialog() != before);
        Dialog d = ShadowDialog.getLatestDialog();
        // Dismissed before returning, so it does not stay open for the next check.
        d.dismiss();
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void newerThenUpToDateThenFailure() throws Exception {
        LogActivity a = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertEquals("새 버전 v1.1 있어요", dialogTitle(a, "{\"versionCode\":2,\"versionName\":\"1.1\"}"));
        assertEquals("최신 버전이에요 (v1.0)", dialogTitle(a, "{\"versionCode\":1,\"versionName\":\"1.0\"}"));

        feed.versionFile(null); // the feed answers 404
        UpdateChecker.check(a);
        // String.valueOf keeps the wait from failing on null text before any toast appears.
        TestCloud.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("업데이트 확인 실패"));
        assertEquals("업데이트 확인 실패: 서버 응답 404", ShadowToast.getTextOfLatestToast());
    }
}
