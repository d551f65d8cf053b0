/*
 * Changes a recording's volume by the slider's gain and saves the result as a new record. save
 * opens a FileChooser for the recording on the progress dialog's window. startExport runs an
 * ExportTask on the thread pool that reads its input and writes outputPath at the current gain.
 * The task then dismisses the dialog, logs the outcome and adds the output as a record with the
 * original's duration; a cancel removes any output.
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

import app.audio.file.AudioFileEntry;
import app.dialog.ProgressDialog;
import app.listener.ExportCancelCallback;
import app.listener.FileChosenListener;
import app.recorder.core.AnalyticsTracker;
import app.recorder.core.RecordManager;
import app.recorder.main.helper.audio.FileChooser;
import app.util.ViewUtils;

import java.io.File;

/**
 * Exports a recording with its volume changed (10% to 300%) as a new AAC recording.
 */
public class SetVolumeActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    // The export's output once a file is chosen; the recording until then.
    public String outputPath;
    public String originalPath;
    public long duration;
    /**
     * 1.0 leaves the volume unchanged; onProgressChanged keeps it between 0.1 and 3.0.
     */
    public float gain = 1f;
    public TextView volumeText;
    /**
     * Makes the first-edit funnel step log only once, on the first move by the user.
     */
    public boolean edited;
    public ProgressDialog progressDialog;
    public FileChooser chooser;
    public ExportTask exportTask;

    public static void start(Activity activity, AudioFileEntry entry) {
        activity.startActivity(new Intent(activity, SetVolumeActivity.class)
                .putExtra("path", entry.getPath()).putExtra("duration", entry.getDuration()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_volume);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setTitle(R.string.my_audio_volume);
        outputPath = originalPath = getIntent().getStringExtra("path");
        duration = getIntent().getLongExtra("duration", 0);
        volumeText = findViewById(R.id.tv_volume);
        SeekBar bar = findViewById(R.id.sb_volume);
        // progress 0..290 is 10%..300%
        bar.setMax(290);
        // Progress 90 is 100%, so the page opens at the unchanged volume. The direct call sets
        // gain and the text, because the listener is not attached yet.
        bar.setProgress(90);
        onProgressChanged(bar, 90, false);
        bar.setOnSeekBarChangeListener(this);
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        // Funnel steps for this editor are 1 on open, 2 on first edit and 3 on save; trim logs the
        // same steps with 0 as its first argument.
        AnalyticsTracker.getInstance().logEditFunnel(1, 1);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For example, progress 140 gives (140 + 10) / 100 = 1.5, shown as 150%; progress 0 gives
        // 0.1 and 290 gives 3.0.
        gain = (progress + 10) / 100f;
        volumeText.setText(getString(R.string.volume_percent, progress + 10));
        if (fromUser && !edited) {
            edited = true;
            AnalyticsTracker.getInstance().logEditFunnel(1, 2);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void save() {
        AnalyticsTracker.getInstance().logEditFunnel(1, 3);
        progressDialog = new ProgressDialog(this);
        progressDialog.callback = new ExportCancelCallback(this);
        chooser = new FileChooser(progressDialog.buildDialog(), new FileChosenListener(this));
        // Shown through showSafely rather than showDialog, so this dialog is not in the tracked
        // list onDestroy closes.
        showSafely(chooser.dialog);
        chooser.choose(originalPath);
    }

    // Reads path, writes outputPath.
    public void startExport(String path) {
        exportTask = new ExportTask(path);
        // Runs on the shared thread pool instead of the default serial executor, so it does not
        // wait behind other AsyncTasks.
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class ExportTask extends AsyncTask<Void, Void, String> {
        // Made here, so a cancel that comes before the work starts still reaches it.
        public final VideoEditor editor = new VideoEditor();
        public final String input;

        public ExportTask(String input) {
            this.input = input;
            // Each progress report becomes the dialog text; for example, 42 shows as "42%".
            editor.setOnProgessListener((e, percent) -> progressDialog.setProgressText(percent + "%"));
        }

        @Override
        protected String doInBackground(Void... voids) {
            // gain and outputPath are read when the work runs, not when the task is made.
            String out = editor.executeAudioVolume(input, outputPath, gain);
            // A copy the chooser decoded is not kept.
            if (!input.equals(originalPath)) {
                ViewUtils.delete(new File(input));
            }
            return out;
        }

        @Override
        protected void onPostExecute(String out) {
            dismissSafely(progressDialog.buildDialog());
            AnalyticsTracker.getInstance().logSetVolume(originalPath, gain, out != null);
            if (out == null) {
                ViewUtils.showToast(R.string.edit_failed);
                return;
            }
            // The duration is the original's, since a volume change does not change the length.
            RecordManager.getInstance().addRecord(out, duration, System.currentTimeMillis(), null, null, 1, 0);
            ViewUtils.showToast(R.string.save_success);
            // The page closes only on success; after a failure it stays open so the save can be
            // retried.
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
