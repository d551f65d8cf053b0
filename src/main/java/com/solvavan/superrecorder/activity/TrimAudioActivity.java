/*
 * Cuts the span between two seek bars, measured in the units of the duration extra, out of a
 * recording. A waveform decoded on a background thread is drawn behind the bars. Each bar change
 * keeps start before end and updates the range text. save shows the progress dialog and runs a
 * TrimTask on the thread pool that cuts start to end into the file ViewUtils.getUniqueFile names
 * for the source. The result becomes a new record lasting end minus start, and a cancel removes
 * any output.
 */
package com.solvavan.superrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lansosdk.videoeditor.VideoEditor;
import com.liuyun.record.R;
import com.solvavan.superrecorder.view.AmplitudeView;

import app.audio.file.AudioFileEntry;
import app.dialog.ProgressDialog;
import app.listener.TrimCancelCallback;
import app.recorder.core.AnalyticsTracker;
import app.recorder.core.RecordManager;
import app.recorder.support.AudioWaveDecoder;
import app.util.ViewUtils;

import java.io.File;

/**
 * Cuts the range between the start and end bars of a recording into a new recording.
 */
public class TrimAudioActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    public String path;
    public SeekBar startBar, endBar;
    public TextView rangeText;
    public AmplitudeView waveView;
    public boolean edited;
    public ProgressDialog progressDialog;
    public TrimTask trimTask;

    public static void start(Activity activity, AudioFileEntry entry) {
        activity.startActivity(new Intent(activity, TrimAudioActivity.class)
                .putExtra("path", entry.getPath()).putExtra("duration", entry.getDuration()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim_audio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setTitle(R.string.my_audio_trim);
        path = getIntent().getStringExtra("path");
        // Cast to int because SeekBar ranges are int; both bars span 0 to this value.
        int duration = (int) getIntent().getLongExtra("duration", 0);
        waveView = findViewById(R.id.wave_view);
        rangeText = findViewById(R.id.tv_range);
        startBar = findViewById(R.id.sb_start);
        endBar = findViewById(R.id.sb_end);
        startBar.setMax(duration);
        endBar.setMax(duration);
        // The start bar stays at 0 and the end goes to the far right, so the whole recording is
        // selected at first.
        endBar.setProgress(duration);
        // Called directly because the listeners are not attached yet; this fills the range text.
        onProgressChanged(endBar, duration, false);
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        AnalyticsTracker.getInstance().logEditFunnel(0, 1);
        // One level per bar the view has room for.
        int levels = getResources().getDisplayMetrics().widthPixels / ViewUtils.dpToPx(4);
        new Thread(() -> {
            AudioWaveDecoder decoder = new AudioWaveDecoder();
            decoder.filePath = path;
            decoder.maxSamples = levels;
            try {
                decoder.prepareDecoder();
                decoder.decodeWaveform();
            } catch (Exception e) {
                return;
            }
            // The levels are added on the UI thread, which is where the view reads them when it
            // draws.
            runOnUiThread(() -> {
                for (short level : decoder.waveform) {
                    waveView.levels.add(level);
                }
                // The floor of 1 keeps a silent file from handing the view a zero maximum.
                waveView.setMaxLevel((short) Math.max(decoder.peakLevel, 1));
                waveView.invalidate();
            });
        }).start();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // The start stays before the end.
        if (startBar.getProgress() >= endBar.getProgress() && endBar.getMax() > 0) {
            bar.setProgress(bar == startBar ? endBar.getProgress() - 1 : startBar.getProgress() + 1);
            return;
        }
        rangeText.setText(getString(R.string.trim_range, ViewUtils.formatDuration(startBar.getProgress()),
                ViewUtils.formatDuration(endBar.getProgress())));
        if (fromUser && !edited) {
            edited = true;
            AnalyticsTracker.getInstance().logEditFunnel(0, 2);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void save() {
        AnalyticsTracker.getInstance().logEditFunnel(0, 3);
        progressDialog = new ProgressDialog(this);
        progressDialog.callback = new TrimCancelCallback(this);
        showSafely(progressDialog.buildDialog());
        // The bar values are read once here, so moving the bars during the cut changes nothing.
        trimTask = new TrimTask(startBar.getProgress(), endBar.getProgress());
        trimTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class TrimTask extends AsyncTask<Void, Void, String> {
        // Made here, so a cancel that comes before the work starts still reaches it.
        public final VideoEditor editor = new VideoEditor();
        public final long start, end;

        public TrimTask(long start, long end) {
            this.start = start;
            this.end = end;
            editor.setOnProgessListener((e, percent) -> progressDialog.setProgressText(percent + "%"));
        }

        @Override
        protected String doInBackground(Void... voids) {
            // A null result counts as failure in onPostExecute.
            return editor.executeAudioCut(path, ViewUtils.getUniqueFile(path).getAbsolutePath(), start, end);
        }

        @Override
        protected void onPostExecute(String out) {
            dismissSafely(progressDialog.buildDialog());
            AnalyticsTracker.getInstance().logAudioTrim(path, out != null);
            if (out == null) {
                ViewUtils.showToast(R.string.edit_failed);
                return;
            }
            // For example, start 2000 and end 9500 give a record lasting 7500.
            RecordManager.getInstance().addRecord(out, end - start, System.currentTimeMillis(), null, null, 1, 0);
            ViewUtils.showToast(R.string.save_success);
            // The page closes only on success; after a failure it stays open with the same range.
            finish();
        }

        // A cancel that comes after the editor finished leaves no file either.
        @Override
        protected void onCancelled(String out) {
            if (out != null) {
                ViewUtils.delete(new File(out));
            }
        }
    }
}
