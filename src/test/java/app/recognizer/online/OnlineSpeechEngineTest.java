/*
 * Drives the online speech engine against local account and speech servers. Each test signs in
 * with a given balance, starts the engine and feeds generated audio through writeAudio. It then
 * watches the segments and the stop call the listener receives, and the state codes the recognizer
 * manager reports. Setup points the settings at both servers and clears the singletons so every
 * test builds its own instances. Teardown drains the cloud executor before the servers go down.
 */
package app.recognizer.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import app.recognizer.CloudService;
import app.recognizer.LoadListener;
import app.recognizer.RecognizerManager;
import app.recognizer.SpeechSegment;
import app.recorder.support.SettingsStore;
import app.server.AccountServer;
import app.server.SpeechServer;

import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.helper.MyDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

// Robolectric's Conscrypt provider lacks the JDK's ALPN, which gRPC's TLS needs here.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class OnlineSpeechEngineTest {
    private final AccountServer accounts = new AccountServer();
    private final SpeechServer speech = new SpeechServer();
    private final ArrayList<SpeechSegment> segments = new ArrayList<>();
    private final ArrayList<Integer> states = new ArrayList<>();
    /**
     * Volatile because waitFor polls it while the listener may set it from another thread.
     */
    private volatile boolean stopped;
    private OnlineSpeechEngine engine;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        App.context = RuntimeEnvironment.getApplication();
        // The singletons are cleared before the preferences are written, so the fresh instances
        // read these two server addresses.
        SettingsStore.instance = null;
        CloudService.instance = null;
        RecognizerManager.instance = null;
        SettingsStore.getInstance().prefs.edit().putString("server_url", accounts.start())
                .putString("speech_endpoint", speech.start(accounts)).commit();
        RecognizerManager.getInstance().stateListener = states::add;
    }

    @After
    public void tearDown() throws Exception {
        // Waits until the cloud executor reaches a task queued after the test's own requests, so
        // none of them is still running when the servers stop.
        CountDownLatch done = new CountDownLatch(1);
        CloudService.getInstance().executor.execute(done::countDown);
        done.await();
        speech.stop();
        accounts.stop();
        if (MyDatabase.instance != null) MyDatabase.instance.close();
        MyDatabase.instance = null;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 × 20 ms, about 10 s, and idles the main looper on each pass so
        // callbacks posted there run; the final assert fails the test on a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // Signs in with a balance and starts an engine, as the recorder does.
    private void start(long balance) throws Exception {
        accounts.createAccount("u1", "acc-1", balance);
        SettingsStore.getInstance().saveOnlineAccount("u1", "tk0");
        // Waits for the service to load the account from the saved sign-in before the engine is
        // built.
        waitFor(() -> CloudService.getInstance().account != null);
        engine = new OnlineSpeechEngine();
        engine.setConfig("1_0", "en-US", 16000, 1);
        engine.setListener(new LoadListener() {
            public void onResult(SpeechSegment segment) {
                segments.add(segment);
            }

            public void onStop() {
                stopped = true;
            }
        });
        engine.start();
        waitFor(() -> engine.started);
    }

    // 16 kHz samples in 100 ms chunks: a tone, or silence for 0 Hz.
    private boolean write(int hz, int ms) {
        for (int t = 0; t < ms; t += 100) {
            short[] chunk = new short[1600];
            for (int i = 0; i < chunk.length; i++) {
                // One chunk of 1600 samples is 100 ms at 16 kHz. Because t counts milliseconds at
                // 16 samples each, t * 16 + i is the absolute sample index and the sine carries on
                // across chunks; at t = 100 and i = 0 the index is 1600.
                chunk[i] = (short) (hz == 0 ? 0 : 8000 * Math.sin(2 * Math.PI * hz * (t * 16 + i) / 16000.0));
            }
            engine.writeAudio(chunk, chunk.length);
        }
        // Always true, so a call can sit inside a waitFor condition and feed more audio on every
        // poll.
        return true;
    }

    @Test
    public void streamsAudioAndDeliversInterimAndFinalSegments() throws Exception {
        start(600000);
        write(440, 300);
        write(0, 200);
        write(659, 300);
        write(0, 1200);
        // The first segment is interim and holds only the first tone. The last is final and spans
        // 0 to 800 ms, which is the 300 ms tone, the 200 ms gap and the second 300 ms tone before
        // the long silence.
        waitFor(() -> !segments.isEmpty() && segments.get(segments.size() - 1).isFinal);
        assertFalse(segments.get(0).isFinal);
        assertEquals("a4", segments.get(0).text);
        SpeechSegment last = segments.get(segments.size() - 1);
        assertEquals("a4 e5.", last.text);
        assertEquals(0, last.start);
        assertEquals(800, last.end);
        engine.stop();
        waitFor(() -> stopped);
        // A normal stop reports no state code to the manager.
        assertTrue(states.isEmpty());
    }

    @Test
    public void stopsWhenGrantedTimeRunsOut() throws Exception {
        start(15000);
        waitFor(() -> write(0, 100) && engine.session.timeoutCancelled);
        // The 15 s granted stop 1 s early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        // At 13 s the granted time has not run out, so nothing is reported; 2 s more passes the 14
        // s point, and the engine stops with state 1.
        assertTrue(states.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> stopped);
        assertEquals(Arrays.asList(1), states);
    }

    @Test
    public void streamErrorGivesState4() throws Exception {
        start(600000);
        waitFor(() -> write(0, 100) && engine.session.timeoutCancelled);
        // Stopping the speech server mid-stream ends the stream with an error, which stops the
        // engine and reports state 4.
        speech.stop();
        waitFor(() -> stopped);
        assertEquals(Arrays.asList(4), states);
    }

}
