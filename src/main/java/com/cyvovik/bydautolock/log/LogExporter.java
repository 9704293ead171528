/*
 * Writes a list of log entries as a plain-text report into the app cache and opens the system
 * share sheet for it. shareAsTxt builds a header with the app version, device and export time. It
 * then adds one line per entry, tagged with the category that LogCategory.of derives from the
 * message. The file is written and sent through a FileProvider content URI. Any failure along the
 * way ends in a toast rather than an exception to the caller.
 */
package com.cyvovik.bydautolock.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 로그 라인 리스트를 .txt 로 저장 후 공유 시트(FileProvider) 로 내보낸다.
 */
public final class LogExporter {
    private LogExporter() {}

    /** logs 가 비면 토스트만, 아니면 txt 저장 + 공유 시트. rangeLabel 은 부가 정보(null 가능). */
    public static void shareAsTxt(Context ctx, List<LogEntry> logs, String rangeLabel) {
        if (logs == null || logs.isEmpty()) {
            Toast.makeText(ctx, "보낼 로그가 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            File dir = new File(ctx.getCacheDir(), "logs");
            if (!dir.exists()) dir.mkdirs();
            // The file name has minute precision, so two exports within the same minute reuse one
            // name and the later write replaces the earlier file.
            String fileTs = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date());
            File f = new File(dir, "byd_log_" + fileTs + ".txt");

            String appVer = "?";
            // If the package lookup fails, the header shows "?" for the version and the export
            // continues.
            try { appVer = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
            catch (Exception ignored) {}
            SimpleDateFormat line = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
            StringBuilder sb = new StringBuilder();
            sb.append("=== BYD AutoLock 로그 ===\n");
            sb.append("앱 ").append(appVer).append(" / ")
              .append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
              .append(" / Android ").append(Build.VERSION.RELEASE)
              .append(" / 내보냄 ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()))
              .append(" / ").append(logs.size()).append("행");
            if (rangeLabel != null && !rangeLabel.isEmpty()) sb.append(" / ").append(rangeLabel);
            sb.append("\n----------------------------------------\n");
            for (LogEntry l : logs) {
                // Each line holds the entry time as MM-dd HH:mm:ss in the device time zone, then
                // the category label in brackets, then the message.
                sb.append("[").append(line.format(new Date(l.getTimestamp()))).append("] ")
                  .append("[").append(LogCategory.of(l.getMessage()).label).append("] ")
                  .append(l.getMessage()).append("\n");
            }
            FileWriter w = new FileWriter(f);
            w.write(sb.toString());
            w.close();

            // The authority must match a FileProvider the app declares; otherwise getUriForFile
            // throws and the catch shows the failure toast.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_SUBJECT, "BYD AutoLock 로그");
            // Lets the receiving app the user picks read the cache file through the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(Intent.createChooser(send, "로그 보내기 (오픈톡방 선택)"));
        } catch (Exception e) {
            Toast.makeText(ctx, "로그 내보내기 실패: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
