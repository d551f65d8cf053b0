/*
 * Shows the presets from SoundChangeManager as a single-choice list and stores the chosen index in
 * the settings. On preview or save it runs RenderTask off the main thread. RenderTask decodes the
 * recording to a cached WAV, feeds its PCM through SoundEffectProcessor in 8 KB blocks, and writes
 * a new WAV whose header sizes are patched at the end. A preview plays from the cache through the
 * player field; a save registers the file with RecordManager and closes the screen. Cancelling the
 * progress dialog stops both the editor and the task.
 */
package com.solvavan.superrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.lansosdk.videoeditor.VideoEditor;
import com.liuyun.record.R;
import com.superlab.billing.ProfessionalActivity;

import app.audio.file.AudioFileEntry;
import app.dialog.Callback;
import app.dialog.ProgressDialog;
import app.recorder.core.RecordManager;
import app.recorder.support.SettingsStore;
import app.soundchange.SoundChangeItem;
import app.soundchange.SoundChangeManager;
import app.soundchange.SoundEffectProcessor;
import app.util.ViewUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Picks a voice preset (the one the settings hold), previews its first seconds and saves a
 * pitch-shifted WAV copy of a recording.
 */
public class VoiceChangeActivity extends BaseActivity {
    /**
     * Source recording from the intent; a saved copy is written into the same folder.
     */
    public String path;
    /**
     * Read from the intent (0 when absent) and stored unchanged with the saved copy.
     */
    public long duration;
    public ListView listView;
    public ProgressDialog progressDialog;
    /**
     * The task being run. The dialog's cancel callback reaches the task's editor through this
     * field, so it is set before the dialog is shown.
     */
    public RenderTask renderTask;
    /**
     * Plays the preview and is null when nothing is playing. It is released before each render and
     * in onDestroy, because the next preview rewrites the same cache file.
     */
    public MediaPlayer player;

    /**
     * Passes the entry's path and duration as the extras that onCreate reads back.
     */
    public static void start(Activity activity, AudioFileEntry entry) {
        activity.startActivity(new Intent(activity, VoiceChangeActivity.class)
                .putExtra("path", entry.getPath()).putExtra("duration", entry.getDuration()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_change);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setTitle(R.string.my_audio_change_voice);
        path = getIntent().getStringExtra("path");
        duration = getIntent().getLongExtra("duration", 0);
        // Item i of this list becomes row i of the list view, and that row position is what gets
        // stored as sound_touch_index.
        List<SoundChangeItem> items = SoundChangeManager.getInstance(this).buildChanges(0);
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(items.get(i).textResId);
        }
        listView = findViewById(R.id.lv_voices);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // Without an account, row 0 is shown checked whatever index was stored before.
        listView.setItemChecked(hasAccount() ? SettingsStore.getInstance().getSoundTouchIndex() : 0, true);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Presets other than the plain voice need an account; without one the purchase page
            // opens.
            if (position != 0 && !hasAccount()) {
                listView.setItemChecked(0, true);
                ProfessionalActivity.start(this);
                return;
            }
            // Stored at once, so the next render picks up the preset with no other call.
            SettingsStore.getInstance().prefs.edit().putInt("sound_touch_index", position).apply();
        });
        findViewById(R.id.btn_preview).setOnClickListener(v -> render(true));
        findViewById(R.id.btn_save).setOnClickListener(v -> render(false));
    }

    // SoundEffectProcessor uses the stored preset on the same terms.
    public boolean hasAccount() {
        return !TextUtils.isEmpty(SettingsStore.getInstance().getOnlineId())
                && !TextUtils.isEmpty(SettingsStore.getInstance().getOnlineToken());
    }

    /**
     * With preview true, a short sample is rendered into the cache; with false, the whole file is
     * rendered beside the source. Any playing preview is released first.
     */
    public void render(boolean preview) {
        stopPreview();
        renderTask = new RenderTask(preview);
        progressDialog = new ProgressDialog(this);
        progressDialog.callback = new Callback() {
            @Override
            public void onResult(Object result) {
            }

            @Override
            public void onCancel() {
                // Both calls are needed. cancel(true) only flags the task, so the copy loop stops
                // at its next check. editor.cancel() goes to the editor that doInBackground may
                // still be waiting on in executeAudioVolume.
                renderTask.editor.cancel();
                renderTask.cancel(true);
            }
        };
        showSafely(progressDialog.buildDialog());
        // The thread pool lets a new render start while an earlier task is still finishing.
        renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stopPreview() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopPreview();
        super.onDestroy();
    }

    public class RenderTask extends AsyncTask<Void, Void, File> {
        /**
         * Each task has its own editor, so a cancel reaches only this task's decode.
         */
        public final VideoEditor editor = new VideoEditor();
        public final boolean preview;

        public RenderTask(boolean preview) {
            this.preview = preview;
        }

        // The recording is decoded to a WAV, then its samples go through the preset.
        @Override
        protected File doInBackground(Void... voids) {
            // The decoded intermediate has a fixed name. It is deleted after the copy whether or
            // not the copy worked.
            File source = new File(getCacheDir(), "voice_source.wav");
            // A save is named from the source's parent folder and stripExtension(path) plus .wav,
            // and that name is then passed through getUniqueFile.
            File out = preview ? new File(getCacheDir(), "voice_preview.wav")
                    : ViewUtils.getUniqueFile(new File(new File(path).getParent(), ViewUtils.stripExtension(path) + ".wav").getAbsolutePath());
            // A volume factor of 1 leaves the level as it is. A null result means the decode
            // failed and nothing has been written yet.
            if (editor.executeAudioVolume(path, source.getAbsolutePath(), 1f) == null) {
                return null;
            }
            // The first 44 bytes are read as a canonical WAV header and copied out as they are.
            // Its two size fields are only known after the loop, so they are rewritten at the end.
            byte[] head = new byte[44];
            long size = 0;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)));
                 OutputStream output = new BufferedOutputStream(new FileOutputStream(out))) {
                in.readFully(head);
                ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                // The channel count is at offset 22 and the sample rate at offset 24,
                // little-endian as the WAV format lays them out.
                int channels = header.getShort(22), rate = header.getInt(24);
                SoundEffectProcessor processor = new SoundEffectProcessor(rate, channels);
                output.write(head);
                // A preview is the first ten seconds.
                long limit = preview ? rate * channels * 20L : Long.MAX_VALUE;
                byte[] buffer = new byte[8192];
                int n;
                while (!isCancelled() && size < limit && (n = in.read(buffer)) > 0) {
                    // n & ~1 rounds the count down to an even number, e.g. 8191 becomes 8190, so
                    // the processor gets whole 16-bit samples.
                    ByteBuffer shifted = processor.process(ByteBuffer.wrap(buffer, 0, n & ~1), n & ~1);
                    output.write(shifted.array(), shifted.position(), shifted.remaining());
                    // size counts the bytes written, not the bytes read, and becomes the data size
                    // in the header.
                    size += shifted.remaining();
                }
            } catch (IOException e) {
                // A failed read or write is treated like empty output, so the partial file is
                // deleted below.
                size = 0;
            }
            ViewUtils.delete(source);
            if (size == 0 || isCancelled()) {
                ViewUtils.delete(out);
                return null;
            }
            try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
                // Writes at offset 0 over the copied header: offset 4 gets size + 36 and offset 40
                // gets size. For example, 1,000,000 data bytes give 1,000,036 and 1,000,000.
                file.write(ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).putInt(4, (int) size + 36).putInt(40, (int) size).array());
            } catch (IOException e) {
                return null;
            }
            return out;
        }

        @Override
        protected void onPostExecute(File out) {
            // Runs on the main thread, and only when the task was not cancelled.
            dismissSafely(progressDialog.buildDialog());
            if (out == null) {
                ViewUtils.showToast(R.string.edit_failed);
            } else if (preview) {
                try {
                    // The player is assigned before prepare, so if prepare throws, stopPreview
                    // still releases it later.
                    player = new MediaPlayer();
                    player.setDataSource(out.getAbsolutePath());
                    player.prepare();
                    player.start();
                } catch (IOException | RuntimeException e) {
                    ViewUtils.showToast(R.string.edit_failed);
                }
            } else {
                // The new file is registered with the source's duration as it came in the intent.
                RecordManager.getInstance().addRecord(out.getAbsolutePath(), duration, System.currentTimeMillis(), null, null, 1, 0);
                ViewUtils.showToast(R.string.save_success);
                finish();
            }
        }

        // A cancel that comes after the work finished leaves no file either.
        @Override
        protected void onCancelled(File out) {
            ViewUtils.delete(out);
        }
    }
}
