/*
 * Full-screen, non-cancelable dialog that runs the logcat command as a child process and shows its
 * output live as a colored list. One pool thread reads process lines into a pending queue. A
 * second thread drains up to 20 at a time and posts each batch to the main thread, which appends
 * it, trims the list to 1000 lines and notifies the adapter. The logEntries list also serves as
 * the lock for both lists, the adapter, and process start and stop. Tag and level changes restart
 * logcat with new arguments; a content-only filter is applied in memory to lines already held.
 */
package com.rentatro.kms.logdog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogcatDialog extends Dialog {
    /**
     * Cap on logEntries; updateLogsInUi drops the oldest lines beyond it.
     */
    private static final int MAX_LOG_LINES = 1000;
    /**
     * Most lines drained per batch; also used as the RecyclerView item cache size.
     */
    private static final int BATCH_UPDATE_SIZE = 20;
    /**
     * Handoff from the reader thread to the batch thread. It is unbounded, so lines pile up while
     * a batch waits on the main thread.
     */
    private final LinkedBlockingQueue<LogEntry> pendingLogs = new LinkedBlockingQueue<>();
    private final List<LogEntry> logEntries = new ArrayList<>(MAX_LOG_LINES);
    /**
     * Lines of logEntries that contain contentFilter. The adapter shows this list instead whenever
     * contentFilter is non-empty.
     */
    private final List<LogEntry> filteredEntries = new ArrayList<>(MAX_LOG_LINES);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from posting a batch until updateLogsInUi finishes it, so at most one batch is pending
     * on the main thread.
     */
    private final AtomicBoolean updateScheduled = new AtomicBoolean(false);
    private RecyclerView recyclerView;
    private LogAdapter adapter;
    private EditText filterEditText;
    private EditText contentFilterEditText;
    private Spinner levelSpinner;
    private CheckBox autoScrollCheckBox;
    /**
     * Volatile because a pool thread assigns it while the main thread destroys it.
     */
    private volatile Process logcatProcess;
    /**
     * Created by the first startLogcatProcess call and shut down by dismiss.
     */
    private ExecutorService executorService;
    /**
     * An empty string means no filter. tagFilter and logLevel become logcat arguments;
     * contentFilter is matched in memory.
     */
    private String tagFilter = "";
    private String logLevel = "";
    private String contentFilter = "";

    public LogcatDialog(@NonNull Context context, String tagFilter) {
        super(context);
        init(context, tagFilter);
    }

    public LogcatDialog(@NonNull Context context) {
        super(context);
        init(context, "");
    }

    private void init(@NonNull Context context, String tagFilter) {
        this.tagFilter = tagFilter;

        Objects.requireNonNull(getWindow()).getAttributes().windowAnimations = R.style.DialogAnimation;
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_logcat, null);
        setContentView(dialogView);

        TextView titleText = dialogView.findViewById(R.id.title_text);
        Button closeButton = dialogView.findViewById(R.id.close_button);
        filterEditText = dialogView.findViewById(R.id.filter_edit_text);
        contentFilterEditText = dialogView.findViewById(R.id.content_filter_edit_text);
        levelSpinner = dialogView.findViewById(R.id.level_spinner);
        Button clearButton = dialogView.findViewById(R.id.clear_button);
        autoScrollCheckBox = dialogView.findViewById(R.id.auto_scroll_checkbox);
        recyclerView = dialogView.findViewById(R.id.logcat_recycler_view);

        titleText.setText("Logcat查看器");
        filterEditText.setText(this.tagFilter);

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(context,
                R.array.log_levels, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(spinnerAdapter);

        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only stored here; a new level takes effect when the apply button restarts
                // logcat.
                logLevel = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                logLevel = "";
            }
        });

        adapter = new LogAdapter();
        recyclerView.setItemViewCacheSize(BATCH_UPDATE_SIZE); // 缓存更多项
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        closeButton.setOnClickListener(v -> LogcatDialog.this.dismiss());

        // Empties all three stores under the list lock. A batch already posted to the main thread
        // is still appended afterwards.
        clearButton.setOnClickListener(v -> {
            synchronized (logEntries) {
                logEntries.clear();
                filteredEntries.clear();
                pendingLogs.clear();
                adapter.notifyDataSetChanged();
            }
        });

        Button applyFilterButton = dialogView.findViewById(R.id.apply_filter_button);
        applyFilterButton.setOnClickListener(v -> {
            this.tagFilter = filterEditText.getText().toString();
            contentFilter = contentFilterEditText.getText().toString();

            // A content filter with no tag is applied in memory to held lines. Every other case,
            // including both empty, restarts logcat and clears the list. Example: tag empty and
            // content "timeout" filters in place, while tag "Net" with content "timeout" restarts
            // with that tag and then filters new lines by content.
            if (!contentFilter.isEmpty() && this.tagFilter.isEmpty()) {
                applyContentFilter();
            } else {
                restartLogcatProcess();
            }

        });

        Objects.requireNonNull(getWindow()).setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );

        // Order matters: startLogcatProcess creates the executor that startBatchUpdateTask submits
        // to, so reversing these calls would use a null executor.
        startLogcatProcess();
        startBatchUpdateTask();
        updateDialogSize(context);
    }

    private void updateDialogSize(@NonNull Context context) {
        if (getWindow() == null) return;
        int orientation = context.getResources().getConfiguration().orientation;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Width in dp. For example, 1600 px at density 2.0 gives 800 dp, so nothing changes in
        // landscape. 900 px at 2.0 gives 450 dp, which narrows the controls panel to 30% and
        // scales text to 90%. The window fills the screen in both orientations.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        int screenHeight = displayMetrics.heightPixels;
        float density = displayMetrics.density;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (dpWidth < 600) {
                // Narrow landscape screens: shrink the controls panel
                View controlsView = findViewById(R.id.controls_scroll_view);
                if (controlsView != null) {
                    ConstraintLayout.LayoutParams layoutParams =
                            (ConstraintLayout.LayoutParams) controlsView.getLayoutParams();
                    layoutParams.matchConstraintPercentWidth = 0.3f;
                    controlsView.setLayoutParams(layoutParams);
                }
            }
            // Sizes are scaled from their current values, so each call shrinks text by another
            // 10%; updateDialogSize is called only from init.
            if (dpWidth < 480) adjustTextSizes(0.9f);

            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        getWindow().setAttributes(params);
    }

    private void adjustTextSizes(float scaleFactor) {
        TextView titleText = findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    titleText.getTextSize() * scaleFactor);
        }

        // Walks the whole content tree. EditText and Button extend TextView, so they are scaled as
        // well; the title, scaled above, is skipped.
        adjustTextSizeRecursive((ViewGroup) findViewById(android.R.id.content), scaleFactor);
    }

    private void adjustTextSizeRecursive(ViewGroup viewGroup, float scaleFactor) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // A TextView is scaled and not descended into; other ViewGroups are walked
            // recursively.
            if (child instanceof TextView && child.getId() != R.id.title_text) {
                TextView textView = (TextView) child;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        textView.getTextSize() * scaleFactor);
            } else if (child instanceof ViewGroup) {
                adjustTextSizeRecursive((ViewGroup) child, scaleFactor);
            }
        }
    }

    /**
     * Rebuilds filteredEntries from all held lines by case-sensitive substring match. For example,
     * 1000 held lines of which 3 contain the filter leave 3 rows.
     */
    private void applyContentFilter() {
        synchronized (logEntries) {
            filteredEntries.clear();
            for (LogEntry entry : logEntries) {
                if (entry.content.contains(contentFilter)) {
                    filteredEntries.add(entry);
                }
            }
            adapter.notifyDataSetChanged();

            if (autoScrollCheckBox.isChecked() && !filteredEntries.isEmpty()) {
                recyclerView.scrollToPosition(filteredEntries.size() - 1);
            }
        }
    }

    /**
     * Maps the spinner's label, in any letter case, to a logcat priority letter. Null, empty or
     * unknown labels give V, which lets every priority through.
     */
    private String getLevelFilterChar(String level) {
        if (level == null || level.isEmpty()) return "V";
        switch (level.toUpperCase()) {
            case "ERROR":   return "E";
            case "WARNING": return "W";
            case "INFO":    return "I";
            case "DEBUG":   return "D";
            case "ASSERT":  return "F";
            default:       return "V";
        }
    }

    private void startBatchUpdateTask() {
        executorService.execute(() -> {
            // Runs until the thread is interrupted, which dismiss does through shutdownNow. The
            // interrupted sleep lands in the catch and ends the loop.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // A batch is still on the main thread, so poll every 50 ms rather than drain
                    // more.
                    if (updateScheduled.get()) {
                        Thread.sleep(50);
                        continue;
                    }

                    // A batch is sent as soon as any line is pending; otherwise the loop re-checks
                    // every 100 ms.
                    if (!pendingLogs.isEmpty()) {
                        updateScheduled.set(true);
                        List<LogEntry> batch = new ArrayList<>(BATCH_UPDATE_SIZE);
                        // drainTo takes at most 20 lines and leaves the rest, so 45 pending lines
                        // go out as 20, 20 and 5 over three passes.
                        pendingLogs.drainTo(batch, BATCH_UPDATE_SIZE);

                        if (!batch.isEmpty()) {
                            mainHandler.post(() -> updateLogsInUi(batch));
                        } else {
                            updateScheduled.set(false);
                        }
                    } else {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
    }

    /**
     * Runs on the main thread via mainHandler, under the list lock shared with the adapter and the
     * clear and restart paths.
     */
    private void updateLogsInUi(List<LogEntry> batch) {
        synchronized (logEntries) {
            int removedItems = 0;
            if (logEntries.size() + batch.size() > MAX_LOG_LINES) {
                // Keeps the held count at 1000 at most. Example: 995 held plus a batch of 20 gives
                // removedItems 15, so the 15 oldest lines go. min caps the removal at the held
                // size.
                removedItems = Math.min(logEntries.size() + batch.size() - MAX_LOG_LINES,
                        logEntries.size());
                // LogEntry does not override equals, so removeAll matches these exact objects. It
                // must run before the sublist is cleared below.
                filteredEntries.removeAll(logEntries.subList(0, removedItems));
                logEntries.subList(0, removedItems).clear();
            }

            int oldSize = logEntries.size();
            logEntries.addAll(batch);

            // While a content filter is active, only matching lines of the batch are appended and
            // announced. The trim above drops the removed lines from filteredEntries too.
            if (!contentFilter.isEmpty()) {
                int oldFilteredSize = filteredEntries.size();
                for (LogEntry entry : batch) {
                    if (entry.content.contains(contentFilter)) {
                        filteredEntries.add(entry);
                    }
                }

                // Any trim shifts the earlier positions, so the whole list is re-announced;
                // otherwise only the newly appended range is.
                if (removedItems > 0) {
                    adapter.notifyDataSetChanged();
                } else if (filteredEntries.size() > oldFilteredSize) {
                    adapter.notifyItemRangeInserted(oldFilteredSize,
                            filteredEntries.size() - oldFilteredSize);
                }
            } else {
                if (removedItems > 0) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyItemRangeInserted(oldSize, batch.size());
                }
            }

            if (autoScrollCheckBox.isChecked()) {
                if (!contentFilter.isEmpty() && !filteredEntries.isEmpty()) {
                    recyclerView.scrollToPosition(filteredEntries.size() - 1);
                } else if (contentFilter.isEmpty() && !logEntries.isEmpty()) {
                    recyclerView.scrollToPosition(logEntries.size() - 1);
                }
            }
        }
        // Cleared after the lock is released, letting the batch thread drain the next batch.
        updateScheduled.set(false);
    }

    /**
     * Color is fixed from substrings of the line, checked in order: " E " or "Error" gives red,
     * then " W ", " D " and " I " each get their own color, else black. A line holding both " W "
     * and "Error" is therefore red.
     */
    private static class LogEntry {
        final String content;
        final int color;

        LogEntry(String content) {
            this.content = content;
            if (content.contains(" E ") || content.contains("Error"))
                this.color = Color.RED;
            else if (content.contains(" W "))
                this.color = 0xFFFFAA00;
            else if (content.contains(" D "))
                this.color = Color.BLUE;
            else if (content.contains(" I "))
                this.color = 0xFF007700;
            else
                this.color = Color.BLACK;
        }
    }

    private void startLogcatProcess() {
        // Two threads: one reads logcat and one runs the batch loop. A restart reuses the pool, so
        // dismiss stops the batch loop too.
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(2);
        }
        executorService.execute(() -> {
            try {
                StringBuilder cmdBuilder = new StringBuilder();
                cmdBuilder.append("logcat");

                String levelFilter = getLevelFilterChar(logLevel);

                // Tag "Net" with level "ERROR" gives "logcat Net:E *:S", silencing all other tags.
                // No tag with level "ERROR" gives "logcat *:E"; neither gives plain "logcat".
                if (!tagFilter.isEmpty()) {
                    cmdBuilder.append(" ").append(tagFilter).append(":").append(levelFilter);
                    cmdBuilder.append(" *:S");
                } else if (!logLevel.isEmpty()) {
                    cmdBuilder.append(" *:").append(levelFilter);
                }

                String logcatCmd = cmdBuilder.toString();

                // exec splits the command on whitespace, so a tag containing spaces becomes
                // separate arguments.
                // Started under the list lock unless dismiss has run, so dismiss destroys every
                // process started.
                synchronized (logEntries) {
                    if (Thread.currentThread().isInterrupted()) return;
                    logcatProcess = Runtime.getRuntime().exec(logcatCmd);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(logcatProcess.getInputStream()), 8192);

                String line;
                // Loops until readLine returns null once the process exits or is destroyed. The
                // interrupt check is only reached after a line arrives, and an IOException is
                // printed and ends the reader.
                while ((line = reader.readLine()) != null && !Thread.currentThread().isInterrupted()) {
                    pendingLogs.offer(new LogEntry(line));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Destroys the current process, empties every held list and starts a new reader with the
     * current tag and level on the same pool.
     */
    private void restartLogcatProcess() {
        if (logcatProcess != null) {
            logcatProcess.destroy();
        }
        synchronized (logEntries) {
            logEntries.clear();
            filteredEntries.clear();
            pendingLogs.clear();
            adapter.notifyDataSetChanged();
        }
        startLogcatProcess();
    }

    @Override
    public void dismiss() {
        synchronized (logEntries) {
            if (logcatProcess != null) {
                logcatProcess.destroy();
            }
            if (executorService != null) {
                executorService.shutdownNow();
            }
        }
        super.dismiss();
    }

    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

        @NonNull
        @Override
        public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_log, parent, false);
            return new LogViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
            // Both adapter methods read the list that contentFilter selects under the list lock,
            // so the count and the binding agree.
            synchronized (logEntries) {
                List<LogEntry> currentList = !contentFilter.isEmpty() ?
                        filteredEntries : logEntries;
                // A position past the current list size leaves the row's previous text in place.
                if (position < currentList.size()) {
                    LogEntry entry = currentList.get(position);
                    holder.logTextView.setText(entry.content);
                    holder.logTextView.setTextColor(entry.color);
                }
            }
        }

        @Override
        public int getItemCount() {
            synchronized (logEntries) {
                return !contentFilter.isEmpty() ?
                        filteredEntries.size() : logEntries.size();
            }
        }

        class LogViewHolder extends RecyclerView.ViewHolder {
            TextView logTextView;

            LogViewHolder(@NonNull View itemView) {
                super(itemView);
                logTextView = itemView.findViewById(R.id.log_text);
            }
        }
    }
}
