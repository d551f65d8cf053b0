/*
 * Playback screen for one entry of RecordManager, chosen by the "position" extra that start() puts
 * in. onCreate prepares a MediaPlayer synchronously and closes the screen if that fails. It then
 * wires two lists over the entry's marks and text lines, whose taps seek the player or open edit
 * dialogs. While playing, a main-thread Handler runs progressUpdater every 200 ms to move the seek
 * bar. toText starts a worker thread that decodes the file and feeds mono PCM to a
 * QueuedRecognizer, whose results go to a ListLoadCallback built on this activity.
 */
package com.solvavan.superrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.liuyun.record.R;
import com.superlab.billing.ProfessionalActivity;

import app.adapter.AudioListAdapter2;
import app.adapter.PointListAdapter;
import app.audio.file.AudioFileEntry;
import app.core.TranscriptionQuota;
import app.dialog.Callback;
import app.dialog.SeekBarDialog;
import app.dialog.TextInputDialog;
import app.listener.ItemEditCallback;
import app.listener.ItemRenameCallback;
import app.listener.ListLoadCallback;
import app.recognizer.SpeechSegment;
import app.recognizer.SpeechSource;
import app.recorder.core.AnalyticsTracker;
import app.recorder.core.RecordItemWrapper;
import app.recorder.core.RecordManager;
import app.recorder.main.core.local.SpeechProvider;
import app.speech.recognizer.QueuedRecognizer;
import app.util.ViewUtils;

import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one recording of the list at a chosen speed and shows its marks and its text lines; the
 * text of a recording can be made with the local recognizer.
 */
public class AudioPlayActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public AudioFileEntry entry;
    public RecordItemWrapper recordItem;
    public PointListAdapter listAdapter;
    public AudioListAdapter2 adapter;
    // The text tab: selected while the text lines are shown.
    public View textTab;
    public View loadingView;
    public View contentView;
    public View emptyView;
    /**
     * Cleared at the start of every toText run, on the UI thread.
     */
    public final List<SpeechSegment> loadedItems = new ArrayList<>();
    /**
     * Set in onCreateOptionsMenu, which runs after onCreate, so it is still null during the first
     * showText call.
     */
    public Menu menu;
    public MediaPlayer mediaPlayer;
    public SeekBar seekBar;
    public TextView positionText;
    public TextView speedText;
    public ImageView playButton;
    /**
     * Playback speed factor, where 1 is normal; it is shown as "x" + speed, so the start value
     * reads "x1.0".
     */
    public float speed = 1f;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main looper and posts itself again after every update, until showPlaying removes
     * it.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            showProgress();
            handler.postDelayed(this, 200);
        }
    };

    public static void start(Activity activity, int position) {
        Intent intent = new Intent(activity, AudioPlayActivity.class);
        intent.putExtra("position", position);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entry = RecordManager.getInstance().getRecord(getIntent().getIntExtra("position", -1));
        mediaPlayer = new MediaPlayer();
        try {
            // prepare() is synchronous, so the duration is valid when the seek bar maximum is set
            // below. Any failure, including a null entry, shows a toast and finishes before the
            // layout exists.
            mediaPlayer.setDataSource(entry.getPath());
            mediaPlayer.prepare();
        } catch (Exception e) {
            ViewUtils.showToast(R.string.play_failed);
            finish();
            return;
        }
        setContentView(R.layout.activity_audio_play);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setTitle(entry.getName());

        // In this class the wrapper is used only to save the entry after a mark is deleted.
        recordItem = new RecordItemWrapper(0, entry);
        listAdapter = new PointListAdapter(this, entry.marks);
        listAdapter.listener = (position, cmd) -> {
            // cmd 0 seeks to the mark, 1 deletes it, and any other value opens a rename dialog.
            if (cmd == 0) {
                seekTo(entry.marks.get(position).position);
            } else if (cmd == 1) {
                // The deletion is saved and the record list is told about the changed item before
                // the adapter is notified; notifyItemRangeChanged rebinds the rows after position,
                // which have moved up by one.
                entry.marks.remove(position);
                recordItem.save();
                RecordManager.getInstance().notifyItemChanged(RecordManager.getInstance().indexOfRecord(entry));
                listAdapter.notifyItemRemoved(position);
                listAdapter.notifyItemRangeChanged(position, listAdapter.getItemCount());
            } else {
                TextInputDialog dialog = new TextInputDialog(this, getString(R.string.rename_title),
                        entry.marks.get(position).getLabel());
                dialog.callback = new ItemRenameCallback(this, position);
                dialog.show();
            }
            return true;
        };
        RecyclerView marksList = findViewById(R.id.rv_marks);
        marksList.setLayoutManager(new LinearLayoutManager(this));
        marksList.setAdapter(listAdapter);

        adapter = new AudioListAdapter2(entry.textLines, true);
        adapter.listener = (position, cmd) -> {
            // A text line tap seeks to the line's start; any other command opens an edit dialog
            // for its text.
            if (cmd == 0) {
                seekTo(entry.textLines.get(position).start);
            } else {
                TextInputDialog dialog = new TextInputDialog(this, getString(R.string.play_edit_text),
                        entry.textLines.get(position).text);
                dialog.callback = new ItemEditCallback(this, position);
                dialog.show();
            }
            return true;
        };
        RecyclerView textList = findViewById(R.id.rv_text);
        textList.setLayoutManager(new LinearLayoutManager(this));
        textList.setAdapter(adapter);
        // The text list is the content that swaps with loadingView while a conversion runs.
        contentView = textList;
        loadingView = findViewById(R.id.progress_loading);
        textTab = findViewById(R.id.tv_tab_text);
        textTab.setOnClickListener(this);
        findViewById(R.id.tv_tab_marks).setOnClickListener(this);
        // menu is still null here, so only the tabs and lists switch; onCreateOptionsMenu repeats
        // the call to set the menu group.
        showText(false);

        seekBar = findViewById(R.id.seek_bar);
        // The bar counts player milliseconds, so seek progress, getCurrentPosition and mark
        // positions all use one scale.
        seekBar.setMax(mediaPlayer.getDuration());
        seekBar.setOnSeekBarChangeListener(this);
        positionText = findViewById(R.id.tv_position);
        ((TextView) findViewById(R.id.tv_duration)).setText(ViewUtils.formatDuration(mediaPlayer.getDuration()));
        speedText = findViewById(R.id.tv_speed);
        speedText.setText("x" + speed);
        speedText.setOnClickListener(this);
        playButton = findViewById(R.id.ic_play);
        playButton.setOnClickListener(this);
        // At the end of playback the button returns to play and the updater stops.
        mediaPlayer.setOnCompletionListener(mp -> showPlaying(false));
        showProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_play, menu);
        this.menu = menu;
        // Repeated now that menu exists, so the group matches the tab already selected.
        showText(textTab.isSelected());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_to_text) {
            return super.onOptionsItemSelected(item);
        }
        toText();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                // start() comes before applySpeed because applySpeed sets params only while
                // playing; the log records whether the entry has marks and whether the speed
                // differs from 1.
                mediaPlayer.start();
                applySpeed();
                AnalyticsTracker.getInstance().logPlay(entry.getPath(), entry.marks.size() > 0, speed != 1f, speed);
            }
            // The icon follows the player's actual state after the call, not the requested one.
            showPlaying(mediaPlayer.isPlaying());
        } else if (v == speedText) {
            SeekBarDialog dialog = new SeekBarDialog(this, speed);
            dialog.callback = new Callback() {
                @Override
                public void onResult(Object result) {
                    // The dialog's result is a Float; a speed chosen while paused is stored now
                    // and applied at the next start.
                    speed = (Float) result;
                    speedText.setText("x" + speed);
                    applySpeed();
                }

                @Override
                public void onCancel() {
                }
            };
            dialog.show();
        } else {
            // Any other click comes from one of the two tabs, and only the text tab selects the
            // text view.
            showText(v == textTab);
        }
    }

    // The text tab offers "to text" unless a conversion is running.
    public void showText(boolean text) {
        textTab.setSelected(text);
        findViewById(R.id.tv_tab_marks).setSelected(!text);
        findViewById(R.id.rv_marks).setVisibility(text ? View.GONE : View.VISIBLE);
        findViewById(R.id.fl_text).setVisibility(text ? View.VISIBLE : View.GONE);
        if (menu != null) {
            // The group is hidden while loadingView is visible, so the menu offers no second
            // conversion while one is running.
            menu.setGroupVisible(R.id.group_to_text, text && loadingView.getVisibility() != View.VISIBLE);
        }
    }

    // Setting a speed starts a paused player, so it is set only while playing.
    public void applySpeed() {
        // setPlaybackParams does not exist below API 23, so a speed change has no effect there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mediaPlayer.isPlaying()) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public void seekTo(long position) {
        mediaPlayer.seekTo((int) position);
        // A paused player still reports the old position until the seek completes.
        seekBar.setProgress((int) position);
        positionText.setText(ViewUtils.formatDuration(position));
    }

    public void showProgress() {
        int position = mediaPlayer.getCurrentPosition();
        // Called by the updater and after pause or completion, so the bar shows where the player
        // actually stopped.
        seekBar.setProgress(position);
        positionText.setText(ViewUtils.formatDuration(position));
    }

    public void showPlaying(boolean playing) {
        playButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        // Removing the updater first keeps a single chain running even when showPlaying(true) is
        // called twice.
        handler.removeCallbacks(progressUpdater);
        if (playing) {
            handler.post(progressUpdater);
        } else {
            showProgress();
        }
    }

    /**
     * Needs a chosen local model and free quota left; the lines come back through
     * ListLoadCallback.
     */
    public void toText() {
        SpeechSource source = SpeechProvider.getInstance().getSource();
        // With no local model chosen, the model screen opens and nothing else changes.
        if (source == null) {
            startActivity(new Intent(this, STTModelActivity.class));
            return;
        }
        // With no quota left, the purchase screen opens instead.
        if (TranscriptionQuota.getInstance().getRemaining() <= 0) {
            ProfessionalActivity.start(this);
            return;
        }
        // menu cannot be null here, because this path starts from its menu item.
        menu.setGroupVisible(R.id.group_to_text, false);
        loadingView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        loadedItems.clear();
        // The path is read on the UI thread and handed to the worker, so recognize needs no field
        // of entry.
        String path = entry.getPath();
        // No handle to the thread is kept; it ends on its own when decoding finishes or the
        // activity starts finishing.
        new Thread(() -> recognize(path, source)).start();
    }

    /**
     * Decodes the recording to 16-bit PCM, mixes it to mono and feeds it to a QueuedRecognizer
     * until the end or until the page closes.
     */
    public void recognize(String path, SpeechSource source) {
        ListLoadCallback callback = new ListLoadCallback(this);
        QueuedRecognizer recognizer = new QueuedRecognizer();
        recognizer.setListener(callback);
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        boolean started = false;
        try {
            extractor.setDataSource(path);
            // Only track 0 is read, as the audio track; the sample rate and channel count come
            // from its format.
            MediaFormat format = extractor.getTrackFormat(0);
            extractor.selectTrack(0);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            recognizer.setConfig(source.getPath(), source.getLanguage(), format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels);
            recognizer.start();
            // Marks that recognizer.stop is needed at the end; a failure before this point leaves
            // it false.
            started = true;
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Loops until an output buffer carries END_OF_STREAM or the activity is finishing;
            // info.flags starts at 0, so the first check passes.
            while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && !isFinishing()) {
                // Once the end flag has been queued, no more input buffers are requested; the
                // 10000 µs (10 ms) timeouts keep the loop checking isFinishing.
                int in = inputDone ? -1 : codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                    // readSampleData returns a negative size at the end of the file; that buffer
                    // is queued empty with the end flag, because Math.max turns the negative size
                    // into 0.
                    inputDone = size < 0;
                    codec.queueInputBuffer(in, 0, Math.max(size, 0), extractor.getSampleTime(),
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    // Decoder output is read as interleaved 16-bit samples in native byte order,
                    // one sample per channel in each frame.
                    ShortBuffer pcm = codec.getOutputBuffer(out).order(ByteOrder.nativeOrder()).asShortBuffer();
                    // Integer division drops a trailing partial frame: 4097 shorts over 2 channels
                    // give 2048 mono samples.
                    short[] mono = new short[pcm.remaining() / channels];
                    for (int i = 0; i < mono.length; i++) {
                        int sum = 0;
                        for (int c = 0; c < channels; c++) {
                            sum += pcm.get();
                        }
                        // Each mono sample is the integer average of its frame: left 1000 and
                        // right -3000 sum to -2000, which gives -1000.
                        mono[i] = (short) (sum / channels);
                    }
                    // The buffer goes back to the codec before the possibly long wait on the
                    // recognizer, because mono already holds the samples.
                    codec.releaseOutputBuffer(out, false);
                    // The recognizer refuses audio while its model loads and while its queue is full.
                    while (!recognizer.writeAudio(mono, mono.length) && !isFinishing()) {
                        // Polls every 10 ms; a closing page ends both this wait and the outer
                        // loop.
                        Thread.sleep(10);
                    }
                }
            }
            // Stopping drops the audio still queued.
            while (!recognizer.audioQueue.isEmpty() && !isFinishing()) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Any error, including an InterruptedException from sleep, ends decoding; the cleanup
            // below still runs because it comes after the catch.
            e.printStackTrace();
        }
        // codec is still null when the failure came before createDecoderByType.
        if (codec != null) {
            codec.release();
        }
        extractor.release();
        // When the recognizer never started, onStop is posted to the UI thread directly, so the
        // callback hears of an end either way.
        if (started) {
            recognizer.stop();
        } else {
            runOnUiThread(callback::onStop);
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only user drags seek the player; setProgress calls from showProgress arrive with
            // fromUser false and are ignored.
            mediaPlayer.seekTo(progress);
            positionText.setText(ViewUtils.formatDuration(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer.isPlaying()) {
            // Leaving the foreground pauses playback and, through showPlaying, stops the updater.
            mediaPlayer.pause();
            showPlaying(false);
        }
    }

    @Override
    protected void onDestroy() {
        // The updater is removed before release, so no queued run asks a released player for its
        // position.
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.release();
        super.onDestroy();
    }
}
