/*
 * Exercises the playback page under Robolectric on recordings stored through RecordManager. The
 * helpers build 16 kHz mono PCM, write it as a WAV file and register it with the media player,
 * extractor and codec shadows, then add a record and open the activity on that row. setUp clears
 * the singletons so each test builds fresh managers over freshly mounted storage. flush waits for
 * the TaskHandler worker and then idles the main looper, because loading and saving run on the
 * worker and publish back on the main thread. One test covers mark jumps, playback speed and
 * dialog edits checked through side files; the other runs local recognition and checks the quota
 * charge.
 */
package com.solvavan.superrecorder.activity;

import static app.TestSupport.mountStorage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.liuyun.record.R;
import com.solvavan.superrecorder.dao.data.RecognizerMode;
import com.solvavan.superrecorder.view.TextSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import app.TestSupport;
import app.audio.file.Marker;
import app.common.task.TaskHandler;
import app.core.TranscriptionQuota;
import app.recognizer.RecognizerManager;
import app.recognizer.SpeechSegment;
import app.recorder.core.RecordManager;
import app.recorder.main.core.local.SpeechProvider;
import app.recorder.support.SettingsStore;
import app.util.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayActivityTest {

    @Before
    public void setUp() {
        // Storage is mounted before any manager is created, so instances built later use it.
        mountStorage();
        // Static singletons survive from one test to the next in the same JVM; nulling them forces
        // a fresh load.
        RecordManager.instance = null;
        SettingsStore.instance = null;
        TranscriptionQuota.instance = null;
        RecognizerManager.instance = null;
        SpeechProvider.instance = null;
    }

    // 16 kHz mono speech-like bursts {start s, end s, pitch Hz} over light noise.
    private static short[] speech(double[][] words, double seconds) {
        // The sample count is seconds times 16000, truncated, so 3.0 s gives 48000 samples.
        short[] samples = new short[(int) (seconds * 16000)];
        // A fixed seed makes the noise, and with it the recognition result, the same on every run.
        Random noise = new Random(1);
        for (int i = 0; i < samples.length; i++) {
            // Gaussian noise with a standard deviation of 30 keeps the floor far below the 6000
            // amplitude of a burst.
            double t = i / 16000.0, value = noise.nextGaussian() * 30;
            for (double[] word : words) {
                if (t >= word[0] && t < word[1]) {
                    // The frequency term grows by 300 per second from the word's start, so each
                    // burst sweeps upward. At t = 0.5 in {0.3, 0.7, 180} it is 180 + 60 = 240.
                    // Bursts that overlap add together.
                    value += 6000 * Math.sin(2 * Math.PI * (word[2] + 300 * (t - word[0])) * t);
                }
            }
            // The cast truncates. Even two overlapping bursts plus noise stay far inside the short
            // range.
            samples[i] = (short) value;
        }
        return samples;
    }

    // Writes a WAV file and lets the player and the decoder shadows read it as a 16 kHz mono track.
    private static File wav(String name, short[] samples) throws Exception {
        // TestSupport.wav writes the file. The shadows below are keyed by its path, so the player
        // and the extractor both find it.
        File file = TestSupport.wav(name, samples);
        DataSource source = DataSource.toDataSource(file.getPath());
        // The duration is in milliseconds: at 16 samples per ms, 32000 samples give 2000 ms. The
        // second argument means no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(samples.length / 16, 0));
        // The extractor serves the same samples as one raw PCM track at 16 kHz, mono.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 16000, 1), TestSupport.pcm(samples));
        // The decoder copies each input buffer to its output unchanged, so decoding yields the
        // original PCM.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        return file;
    }

    // Stores the recording through RecordManager and opens the page on its row.
    private static AudioPlayActivity open(File file, long duration, ArrayList<Marker> marks, ArrayList<SpeechSegment> texts) throws Exception {
        RecordManager manager = RecordManager.getInstance();
        // Lets the load started by getInstance finish and publish before the row is added.
        flush();
        manager.addRecord(file.getPath(), duration, 1, marks, texts, 0, marks.size());
        flush();
        // The "position" extra picks the row the page opens on; 0 is the record just added.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPlayActivity.class).putExtra("position", 0);
        // setup() drives create, start and resume, so the views and adapters exist when the
        // activity is returned.
        return Robolectric.buildActivity(AudioPlayActivity.class, intent).setup().get();
    }

    /**
     * Posts a marker task to the worker and waits for it, then idles the main looper so work
     * posted back gets delivered. The await has no timeout.
     */
    private static void flush() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskHandler.sendEmpty((what, a1, a2, obj) -> done.countDown(), 0);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(String text) {
        // Fills the latest dialog's et_title field and confirms it. The idle runs whatever the
        // click posted.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_title)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Side files are written on their own threads.
    private static String awaitFile(File file, String part) throws Exception {
        // Polls up to 300 times at 10 ms each (about 3 s). It returns the last text read even if
        // part never showed, so the assertion reports the real content. A missing file reads as
        // "".
        String text = "";
        for (int i = 0; i < 300 && !text.contains(part); i++) {
            Thread.sleep(10);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        return text;
    }

    @Test
    public void playsRenamesAMarkAndEditsALine() throws Exception {
        ArrayList<Marker> marks = new ArrayList<>();
        marks.add(new Marker(500, "m1"));
        marks.add(new Marker(1500, "m2"));
        SpeechSegment line = new SpeechSegment();
        line.text = "hello";
        line.start = 1000;
        ArrayList<SpeechSegment> texts = new ArrayList<>();
        texts.add(line);
        // 32000 silent samples last 2 s at 16 kHz, which matches the 2000 ms duration and the
        // "00:02" label.
        File file = wav("talk.wav", new short[32000]);
        AudioPlayActivity page = open(file, 2000, marks, texts);
        assertEquals("00:02", ((TextView) page.findViewById(R.id.tv_duration)).getText().toString());
        // listAdapter holds the two marks and adapter holds the single text line.
        assertEquals(2, page.listAdapter.getItemCount());
        assertEquals(1, page.adapter.getItemCount());
        // Paused, a jump shows the mark's time at once.
        page.listAdapter.listener.onItemAction(1, 0);
        // Mark 1 is at 1500 ms and shows as "00:01", so the label truncates to whole seconds.
        assertEquals("00:01", page.positionText.getText().toString());
        page.listAdapter.listener.onItemAction(0, 0);
        assertEquals("00:00", page.positionText.getText().toString());

        // Starts playback so the later jump is checked on the player's position, not only on the
        // label.
        page.playButton.performClick();
        assertTrue(page.mediaPlayer.isPlaying());
        page.speedText.performClick();
        AlertDialog speed = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextSeekBar) ((ViewGroup) speed.findViewById(R.id.custom)).getChildAt(0)).seekBar.setProgress(4);
        speed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("x1.5", page.speedText.getText().toString());
        page.listAdapter.listener.onItemAction(1, 0);
        // While playing, a jump seeks the player; the idle lets the seek land at mark 1's 1500 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, page.mediaPlayer.getCurrentPosition());

        // Action 2 opens the rename dialog for mark 0.
        page.listAdapter.listener.onItemAction(0, 2);
        answer("Intro");
        // Waits for mark 0's renamed line, then checks that mark 2's line survived the rewrite.
        assertTrue(awaitFile(ViewUtils.getMarkerFile(file), "500:Intro").contains("1500:m2"));

        // The same action on a text line edits its text. The text file then holds only that line,
        // keyed by its 1000 ms start.
        page.adapter.listener.onItemAction(0, 2);
        answer("hello world");
        assertEquals("1000,0:hello world\n", awaitFile(ViewUtils.getTextFile(file), "world"));
        page.adapter.listener.onItemAction(0, 2);
        // Saving empty text removes the line rather than keeping a blank one.
        answer("");
        assertEquals(0, page.adapter.getItemCount());
    }

    @Test
    public void turnsARecordingIntoTextWithTheLocalEngine() throws Exception {
        // A model directory whose model.conf lists syllables. RecognizerMode receives the
        // directory's parent path.
        File model = new File(RuntimeEnvironment.getApplication().getFilesDir(), "model/conf");
        model.mkdirs();
        Files.write(new File(model, "model.conf").toPath(), "syllables=ba di ku mo".getBytes());
        SpeechProvider.getInstance().source = new RecognizerMode(0, model.getParent(), "English", 1, "1", 1, 2);
        // Three bursts in 3 s. The first two are only 0.2 s apart and become one line; the third,
        // at 2.2 s, becomes the second line.
        File file = wav("speech.wav", speech(new double[][]{{0.3, 0.7, 180}, {0.9, 1.3, 420}, {2.2, 2.8, 260}}, 3.0));
        // A null text list means the recording starts with no lines.
        AudioPlayActivity page = open(file, 3000, new ArrayList<>(), null);

        // The text tab comes first, so the to-text menu action applies to it.
        page.textTab.performClick();
        shadowOf(page).clickMenuItem(R.id.action_to_text);
        assertEquals(View.VISIBLE, page.loadingView.getVisibility());
        // Polls up to 500 times at 10 ms, idling the main looper so results posted from the
        // recognition thread reach the page.
        for (int i = 0; i < 500 && page.loadingView.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, page.adapter.getItemCount());
        assertEquals(2200, page.entry.textLines.get(1).start, 20);
        // Waits until a line starting with 22 appears, then expects exactly two lines in the file.
        assertEquals(2, awaitFile(ViewUtils.getTextFile(file), "\n22").split("\n").length);
        CountDownLatch charged = new CountDownLatch(1);
        // Waits for a task queued on the quota executor after the charge, so the remaining time
        // has been updated.
        TranscriptionQuota.getInstance().executor.execute(charged::countDown);
        charged.await();
        // The 3 s recording is charged as 3 seconds against FREE_SECONDS.
        assertEquals(TranscriptionQuota.FREE_SECONDS - 3, TranscriptionQuota.getInstance().getRemaining());
    }
}
