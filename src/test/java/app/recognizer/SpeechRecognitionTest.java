/*
 * Tests speech recognition under Robolectric, with models served by a local ModelServer whose
 * address goes into the settings before each test. restart clears the recognizer-related
 * singletons so that state kept across launches can be checked. settle waits for the
 * SpeechProvider executor and then the main looper, so model work and its callbacks have finished
 * before the assertions. The tests cover the model page, a local recognition run on generated
 * speech, and the transcription quota.
 */
package app.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.TranscriptionQuota;
import app.recorder.main.core.local.SpeechProvider;
import app.recorder.support.SettingsStore;
import app.server.ModelServer;
import app.speech.recognizer.QueuedRecognizer;

import com.liuyun.record.R;
import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.activity.STTModelActivity;
import com.solvavan.superrecorder.dao.data.RecognizerMode;
import com.solvavan.superrecorder.helper.MyDatabase;
import com.superlab.billing.ProfessionalActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest {
    /**
     * One server per test instance, started in setUp and stopped in tearDown.
     */
    private final ModelServer server = new ModelServer();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        App.context = RuntimeEnvironment.getApplication();
        SettingsStore.instance = null;
        // SettingsStore is cleared first so the URL goes into a fresh store. commit writes
        // synchronously, so the value is in place before restart reads the settings.
        SettingsStore.getInstance().prefs.edit().putString("model_server_url", server.start()).commit();
        restart();
    }

    @After
    public void tearDown() {
        server.stop();
        // Closing and clearing the shared database keeps one test's connection out of the next.
        MyDatabase.instance.close();
        MyDatabase.instance = null;
    }

    // As after an app restart: everything is read back from the preferences and the database.
    private static void restart() throws InterruptedException {
        // All six are cleared before getInstance, so none of them carries state over from before
        // the simulated restart.
        SettingsStore.instance = null;
        CloudService.instance = null;
        TranscriptionQuota.instance = null;
        RecognizerManager.instance = null;
        SpeechProvider.instance = null;
        OnlineRecognizer.instance = null;
        RecognizerManager.getInstance();
        settle();
    }

    // Waits for the model work queued so far, then delivers its callbacks.
    private static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A marker task on the model executor; once it has run, the work queued before it is taken
        // to be done. await has no timeout here.
        SpeechProvider.getInstance().executor.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(STTModelActivity page) {
        RecyclerView list = page.findViewById(R.id.rv_models);
        // Measured and laid out at a fixed 1000 × 2000 px so the RecyclerView creates child views
        // for the current data before any row is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static String row(STTModelActivity page, int row, int id) {
        // row is a child index among the laid-out views, and id is a view inside that row.
        return ((TextView) list(page).getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void modelPageListsDownloadsAndPicks() throws Exception {
        // A download so quick that it is over before the tap goes on.
        SpeechProvider.instance = new SpeechProvider() {
            @Override
            public void download(RecognizerMode mode) {
                super.download(mode);
                // Joining an empty task on the same executor blocks until the download work queued
                // before it has run.
                CompletableFuture.runAsync(() -> { }, executor).join();
            }
        };
        STTModelActivity page = Robolectric.buildActivity(STTModelActivity.class).setup().get();
        settle();
        // Two rows plus one per entry in LANGUAGES, with English as row 0.
        assertEquals(2 + STTModelActivity.LANGUAGES.length, list(page).getChildCount());
        assertEquals("English", row(page, 0, R.id.tv_title));
        assertTrue(row(page, 0, R.id.tv_state).startsWith("Download"));

        // The first tap on a model not yet downloaded starts the download and leaves the page
        // open. The model becomes ready but is not chosen.
        list(page).getChildAt(0).performClick();
        settle();
        RecognizerMode english = SpeechProvider.getInstance().modes.get(0);
        assertEquals(SpeechProvider.STATE_READY, english.state);
        assertFalse(page.isFinishing());
        assertFalse(page.isChosen(english));
        assertEquals(english.totalSize, english.currentSize);
        // A second tap on the ready model chooses it and closes the page.
        list(page).getChildAt(0).performClick();
        assertTrue(page.isFinishing());

        // After restart the choice is read back: recognition is on, with id 0 and the English
        // model.
        restart();
        RecognizerManager manager = RecognizerManager.getInstance();
        assertTrue(manager.recognizerOpen);
        assertEquals(0, manager.recognizerId);
        assertEquals(english.id, ((RecognizerMode) manager.getRecognizer()).id);

        page = Robolectric.buildActivity(STTModelActivity.class).setup().get();
        settle();
        // A new page shows the chosen model as in use.
        assertEquals("In use", row(page, 0, R.id.tv_state));
        // Row 2 is an online entry; choosing it replaces the local model, as the next restart
        // shows.
        list(page).getChildAt(2).performClick();
        restart();
        SpeechSource online = RecognizerManager.getInstance().getRecognizer();
        assertTrue(online.isOnline());
        assertEquals("en-US", online.getLanguage());
        assertEquals("1_0", online.getPath());

        page = Robolectric.buildActivity(STTModelActivity.class).setup().get();
        // Turning recognition off is also checked after a restart, so it must be stored and not
        // just shown.
        page.findViewById(R.id.tv_turn_off).performClick();
        restart();
        assertFalse(RecognizerManager.getInstance().recognizerOpen);
    }

    // Speech-like bursts: 20 ms harmonic frames at a gliding pitch, with a little noise around.
    private static short[] speech(double[][] words, double seconds) {
        // seconds × 16000 samples; e.g. 3.0 s gives 48000.
        short[] samples = new short[(int) (seconds * 16000)];
        // Seed 1 makes the noise, and so every run, the same.
        Random noise = new Random(1);
        for (int i = 0; i < samples.length; i++) {
            double t = i / 16000.0, value = noise.nextGaussian() * 30;
            for (double[] word : words) {
                if (t >= word[0] && t < word[1]) {
                    // Pitch rises 300 Hz per second from the word's start; e.g. word {0.3, 0.7,
                    // 180} at t 0.5 is at 240 Hz.
                    double pitch = word[2] + 300 * (t - word[0]);
                    // The fundamental at 6000 plus its octave at 2000 makes a word peak near 8000
                    // plus noise, well within a short; the words do not overlap, so their sums
                    // never add up past that.
                    value += 6000 * Math.sin(2 * Math.PI * pitch * t) + 2000 * Math.sin(4 * Math.PI * pitch * t);
                }
            }
            samples[i] = (short) value;
        }
        return samples;
    }

    @Test
    public void localRecognitionOfSpeechReachesLoadListener() throws Exception {
        // The model list is fetched and settled before modes.get(0) and download, which use the
        // same executor.
        SpeechProvider.getInstance().fetchModes();
        settle();
        RecognizerMode mode = SpeechProvider.getInstance().modes.get(0);
        SpeechProvider.getInstance().download(mode);
        settle();

        ArrayList<SpeechSegment> finals = new ArrayList<>();
        ArrayList<String> events = new ArrayList<>();
        QueuedRecognizer recognizer = new QueuedRecognizer();
        // 16000 Hz mono, matching what speech() produces.
        recognizer.setConfig(mode.getPath(), mode.getLanguage(), 16000, 1);
        recognizer.setListener(new LoadListener() {
            public void onResult(SpeechSegment segment) {
                events.add("result");
                if (segment.isFinal) finals.add(segment);
            }

            public void onStop() {
                events.add("stop");
            }
        });
        recognizer.start();
        while (!recognizer.running) Thread.sleep(5);
        short[] audio = speech(new double[][]{{0.3, 0.7, 180}, {0.9, 1.3, 420}, {2.2, 2.8, 260}}, 3.0);
        // Chunks of 1600 samples are 100 ms each. 48000 samples split into exactly 30 chunks, so
        // copyOfRange never pads with zeros.
        for (int at = 0; at < audio.length; at += 1600) {
            short[] chunk = Arrays.copyOfRange(audio, at, at + 1600);
            assertTrue(recognizer.writeAudio(chunk, chunk.length));
        }
        while (!recognizer.audioQueue.isEmpty()) Thread.sleep(5);
        recognizer.stop();
        while (recognizer.running) Thread.sleep(5);
        // Listener calls posted to the main thread run here, before the events are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("stop", events.get(events.size() - 1));
        assertTrue(events.size() > 3);
        // There are two finals, not three. The first two words are 200 ms apart and form one
        // segment from 300 to 1300 ms. The 900 ms gap before the third word splits it off as 2200
        // to 2800 ms. Each bound must be within 20 ms.
        assertEquals(2, finals.size());
        assertEquals(300, finals.get(0).start, 20);
        assertEquals(1300, finals.get(0).end, 20);
        assertEquals(2200, finals.get(1).start, 20);
        assertEquals(2800, finals.get(1).end, 20);
        // The first segment holds two words, and the second is one lowercase word ending in a full
        // stop.
        assertEquals(2, finals.get(0).text.split(" ").length);
        assertTrue(finals.get(1).text.matches("[a-z]+\\."));
    }

    @Test
    public void quotaIsConsumedThenStartRecognitionOpensPurchasePage() throws Exception {
        TranscriptionQuota quota = TranscriptionQuota.getInstance();
        RecognizerManager manager = RecognizerManager.getInstance();
        // A fresh quota starts at FREE_SECONDS. consume takes milliseconds, so 120000 removes 120
        // seconds.
        assertEquals(TranscriptionQuota.FREE_SECONDS, quota.getRemaining());
        quota.consume(System.currentTimeMillis(), 120000);
        assertEquals(TranscriptionQuota.FREE_SECONDS - 120, quota.getRemaining());
        assertTrue(manager.canRecognize());

        // Asking for FREE_SECONDS more when FREE_SECONDS − 120 are left ends at 0, not below.
        quota.consume(System.currentTimeMillis(), TranscriptionQuota.FREE_SECONDS * 1000);
        assertEquals(0, quota.getRemaining());
        assertFalse(manager.canRecognize());
        // Past the account and model checks, so the local branch itself sends to the purchase page.
        CloudService.getInstance().account = "order";
        SpeechProvider.getInstance().source = new RecognizerMode(0, "m", "English", 1, "1", 10, 2);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.startRecognition(activity);
        // Once the quota is used up, starting recognition must open the purchase page as the next
        // activity.
        assertEquals(ProfessionalActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
