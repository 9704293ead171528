/*
 * Shows the stored log entries as a list that can be narrowed by a category chip and by search
 * text, with copy, share and clear actions. onCreate wires the views, then loadLogs reads every
 * entry on a single background thread and hands the result to the UI thread, where allLogs is
 * replaced and applyFilters rebuilds filteredLogs. The adapter, the copy action and the share
 * action all read filteredLogs, so every change to allLogs, the query or the tag is followed by
 * applyFilters. Clearing deletes on the same executor, then empties allLogs on the UI thread.
 */
package com.cyvovik.bydautolock.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.databinding.ActivityLogBinding;
import com.cyvovik.bydautolock.databinding.ItemLogBinding;
import com.cyvovik.bydautolock.log.LogCategory;
import com.cyvovik.bydautolock.log.LogDatabaseHelper;
import com.cyvovik.bydautolock.log.LogEntry;
import com.cyvovik.bydautolock.log.LogExporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 시스템 로그 뷰어 Activity
 * — 카테고리 필터 + 텍스트 검색 + 복사/공유/초기화
 */
public class LogActivity extends AppCompatActivity {

    private ActivityLogBinding binding;
    /**
     * allLogs holds everything loaded from the database and filteredLogs the visible subset; both
     * are changed only on the UI thread.
     */
    private final List<LogEntry> allLogs = new ArrayList<>();
    private final List<LogEntry> filteredLogs = new ArrayList<>();
    private LogAdapter adapter;

    /**
     * Kept trimmed and lowercased by the search watcher; an empty value disables text matching.
     */
    private String currentSearchQuery = "";
    /**
     * Either "ALL" or a LogCategory constant name, compared against cat.name() in applyFilters.
     */
    private String currentFilterTag = "ALL";

    /**
     * A single thread runs load and clear tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Time-only format shared by every view holder; it is used only from bind on the UI thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLogBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setupToolbar();
        setupFilters();
        setupRecyclerView();
        setupSearch();
        // Runs last because the posted applyFilters calls adapter.notifyDataSetChanged, so
        // setupRecyclerView must already have set the adapter.
        loadLogs();
    }

    private void setupToolbar() {
        binding.btnLogBack.setOnClickListener(v -> finish());
        binding.btnLogCopy.setOnClickListener(v -> copyLogsToClipboard());

        binding.btnLogShare.setOnClickListener(v -> {
            // For example, the SIGNAL chip with the query "wifi" gives "필터:SIGNAL 검색:wifi".
            String filterLabel = "필터:" + currentFilterTag;
            if (!currentSearchQuery.isEmpty()) {
                filterLabel += " 검색:" + currentSearchQuery;
            }
            // Passes a copy, so later filtering does not change the list handed to the exporter.
            LogExporter.shareAsTxt(this, new ArrayList<>(filteredLogs), filterLabel);
        });

        binding.btnLogClear.setOnClickListener(v -> showClearConfirmationDialog());
    }

    private void setupFilters() {
        binding.cgFilterTags.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // When no chip is checked, the previous tag stays in effect; otherwise only the first
            // checked id is used.
            if (checkedIds.isEmpty()) return;
            int checkedId = checkedIds.get(0);
            if (checkedId == R.id.chip_filter_all) currentFilterTag = "ALL";
            else if (checkedId == R.id.chip_filter_action) currentFilterTag = "ACTION";
            else if (checkedId == R.id.chip_filter_signal) currentFilterTag = "SIGNAL";
            else if (checkedId == R.id.chip_filter_network) currentFilterTag = "NETWORK";
            else if (checkedId == R.id.chip_filter_system) currentFilterTag = "SYSTEM";
            applyFilters();
        });
    }

    private void setupSearch() {
        binding.etSearchLogs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Lowercasing here makes the message match in applyFilters case-insensitive: the
                // query "wifi" matches "WiFi lost".
                currentSearchQuery = s.toString().trim().toLowerCase();
                applyFilters();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setupRecyclerView() {
        adapter = new LogAdapter();
        binding.rvSystemLogs.setLayoutManager(new LinearLayoutManager(this));
        binding.rvSystemLogs.setAdapter(adapter);
    }

    private void loadLogs() {
        executor.execute(() -> {
            // The database read happens off the UI thread.
            List<LogEntry> list = LogDatabaseHelper.getInstance(this).getAllLogs();
            // The lists are mutated only on the UI thread, so the adapter never sees them change
            // during layout.
            runOnUiThread(() -> {
                allLogs.clear();
                allLogs.addAll(list);
                applyFilters();
            });
        });
    }

    private void applyFilters() {
        filteredLogs.clear();
        for (LogEntry log : allLogs) {
            // The category comes from the message text, not the stored tag, the same way bind
            // colours each row.
            LogCategory cat = LogCategory.of(log.getMessage());
            // The lowercase query matches either the lowercased message or the category label as
            // it is stored.
            boolean matchesSearch = currentSearchQuery.isEmpty()
                    || log.getMessage().toLowerCase().contains(currentSearchQuery)
                    || cat.label.contains(currentSearchQuery);
            boolean matchesCat = "ALL".equals(currentFilterTag) || cat.name().equals(currentFilterTag);
            if (matchesSearch && matchesCat) {
                filteredLogs.add(log);
            }
        }
        // A full refresh is used because the list is rebuilt wholesale rather than edited item by
        // item.
        adapter.notifyDataSetChanged();
        // The empty-state text replaces the list whenever nothing matches, including when the
        // database is empty.
        if (filteredLogs.isEmpty()) {
            binding.tvEmptyLogs.setVisibility(View.VISIBLE);
            binding.rvSystemLogs.setVisibility(View.GONE);
        } else {
            binding.tvEmptyLogs.setVisibility(View.GONE);
            binding.rvSystemLogs.setVisibility(View.VISIBLE);
        }
    }

    private void copyLogsToClipboard() {
        // Copying follows the current filter, so an empty result copies nothing and only shows a
        // toast.
        if (filteredLogs.isEmpty()) {
            Toast.makeText(this, "No logs to copy.", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Unlike the on-screen rows, each copied line carries the full date and time plus the raw
        // stored tag rather than the category label.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        for (LogEntry log : filteredLogs) {
            sb.append(String.format("[%s] [%s] %s\n", df.format(new Date(log.getTimestamp())), log.getTag(), log.getMessage()));
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Without a clipboard service, nothing is copied and no confirmation toast appears.
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("AutoLock Debug Logs", sb.toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getString(R.string.logs_copied_toast), Toast.LENGTH_SHORT).show();
        }
    }

    private void showClearConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.logs_clear_confirm_title))
                .setMessage(getString(R.string.logs_clear_confirm_desc))
                .setPositiveButton(getString(R.string.btn_clear), (dialog, which) -> executor.execute(() -> {
                    LogDatabaseHelper.getInstance(LogActivity.this).clearLogs();
                    runOnUiThread(() -> {
                        allLogs.clear();
                        applyFilters();
                        Toast.makeText(LogActivity.this, "Logs cleared.", Toast.LENGTH_SHORT).show();
                    });
                }))
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // shutdown refuses new tasks, but tasks already queued still run to completion.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Reads filteredLogs directly from the activity, so item count and binding always agree with
     * the last applyFilters call.
     */
    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

        @Override
        public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemLogBinding b = ItemLogBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new LogViewHolder(b);
        }

        @Override
        public void onBindViewHolder(LogViewHolder holder, int position) {
            holder.bind(filteredLogs.get(position));
        }

        @Override
        public int getItemCount() {
            return filteredLogs.size();
        }

        class LogViewHolder extends RecyclerView.ViewHolder {
            private final ItemLogBinding itemBinding;

            LogViewHolder(ItemLogBinding b) {
                super(b.getRoot());
                itemBinding = b;
            }

            void bind(LogEntry log) {
                // Only the time of day is shown; the date is omitted.
                itemBinding.tvLogTimestamp.setText(timeFormat.format(new Date(log.getTimestamp())));
                LogCategory cat = LogCategory.of(log.getMessage());
                // The row shows the derived category's label and colour, matching what the chip
                // filter tested.
                itemBinding.tvLogTag.setText(cat.label);
                itemBinding.tvLogTag.setTextColor(cat.color);
                itemBinding.viewTagIndicator.setBackgroundColor(cat.color);
                itemBinding.tvLogMessage.setText(log.getMessage());
            }
        }
    }
}
