/*
 * Records through the voice recorder, fed by a steady generated tone, and checks what reaches disk
 * and the record list. It covers a WAV recording that pauses, resumes and takes marks. It covers
 * recovering a recording whose process died before its header was finished. It covers pausing or
 * stopping on low battery and on a ringing call. Setup clears the settings, recorder and record
 * manager singletons and puts the recovery info file in the app's files directory. It then lets
 * the record list load before the tone starts, so each test begins idle with an empty list.
 */
package app.recorder.core;

import static app.TestSupport.flush;
import static app.TestSupport.mountStorage;
import static app.TestSupport.playTone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.liuyun.record.R;

import com.solvavan.superrecorder.activity.RecorderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

import app.audio.file.AudioFileEntry;
import app.audio.file.Marker;
import app.common.task.TaskHandler;
import app.listener.BatteryReceiver;
import app.listener.CallStateListener;
import app.recorder.support.AudioUtils;
import app.recorder.support.SettingsStore;
import app.util.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mountStorage(Manifest.permission.RECORD_AUDIO);
        SettingsStore.instance = null;
        VoiceRecorder.instance = null;
        RecordManager.instance = null;
        RecordingRecovery.recoveryFilePath = new File(app.getFilesDir(), "recorderInfo").getAbsolutePath();
        // The output format setting that the WAV header checks below depend on.
        SettingsStore.getInstance().prefs.edit().putInt("out_format_index", 4).commit();
        RecordManager.getInstance();
        flush();
        playTone(); // 40 ms of 16 kHz audio about every millisecond
    }

    private static void recordUntil(VoiceRecorder vr, long ms) throws InterruptedException {
        // Polls up to 1000 × 5 ms for the engine position to reach ms. The tone supplies audio
        // faster than real time, so even 40000 ms arrives well within that limit.
        for (int i = 0; i < 1000 && vr.engine.getPosition() < ms; i++) {
            Thread.sleep(5);
        }
        // Runs whatever the recorder posted to the main thread while recording.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What the mark button does.
    private static void mark(VoiceRecorder vr) {
        long time = vr.engine.getPosition();
        // Labels are the running count as text, so the first mark is "1".
        vr.buffer.marks.add(new Marker(time, "" + (++vr.buffer.markCount)));
        vr.buffer.lastMarkTime = time;
        TaskHandler.send(vr, 1, (int) time, 0, null);
    }

    private static int wavDataSize(File wav) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            // In a 44-byte PCM WAV header the data chunk size sits at offset 40 in little-endian
            // order, while readInt reads big-endian, hence the byte swap.
            f.seek(40);
            return Integer.reverseBytes(f.readInt());
        }
    }

    @Test
    public void wavRecordingWithPauseAndMarksBecomesARecord() throws Exception {
        VoiceRecorder vr = VoiceRecorder.getInstance();
        // From idle, the first toggle starts recording.
        vr.togglePause();
        assertTrue(vr.isRecording());
        File out = vr.outputFile;
        recordUntil(vr, 20000);
        mark(vr);
        vr.togglePause();
        assertFalse(vr.isRecording());
        long pausedAt = vr.engine.getPosition();
        Thread.sleep(50);
        // While paused, the position stays frozen.
        assertEquals(pausedAt, vr.engine.getPosition());
        vr.togglePause();
        recordUntil(vr, 40000);
        mark(vr);
        flush();
        int[] counter = new int[2];
        assertEquals(2, ViewUtils.readMarkers(ViewUtils.getMarkerFile(out), counter).size());
        // During recording, the recovery info file names the output file.
        assertEquals(out.getPath() + "&&0&&0", ViewUtils.readText(new File(RecordingRecovery.recoveryFilePath)));

        vr.stopAndSave();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vr.isEngineActive());
        AudioFileEntry entry = RecordManager.getInstance().getRecord(0);
        assertEquals(out.getPath(), entry.getPath());
        // Stopping rewrites the header so its data size equals the bytes after the 44-byte header.
        assertEquals(out.length() - 44, wavDataSize(out));
        // The duration is data bytes / 32, which is 32 bytes per millisecond or two bytes a sample
        // at 16 kHz; 40000 ms is 1,280,000 bytes.
        assertEquals((out.length() - 44) / 32, entry.getDuration());
        assertTrue(entry.getDuration() > 40000);
        assertEquals(2, entry.marks.size());
        assertEquals(2, entry.markCount);
        assertTrue(AudioUtils.getInstance().getWaveformFile(out.getPath()).length() > 600);
    }

    @Test
    public void interruptedRecordingIsRecoveredOnTheNextStart() throws Exception {
        VoiceRecorder vr = VoiceRecorder.getInstance();
        vr.togglePause();
        File out = vr.outputFile;
        recordUntil(vr, 3000);
        mark(vr);
        vr.togglePause();
        flush();
        File list = new File(RecordingRecovery.recoveryFilePath);
        // Waits up to 1 s for the recovery info file to appear before the recorder is dropped.
        for (int i = 0; i < 100 && !list.exists(); i++) {
            Thread.sleep(10);
        }
        // The app dies here: the WAV header still says 0 bytes.
        VoiceRecorder.instance = null;
        assertEquals(0, wavDataSize(out));

        // The next start finds the info file and offers the interrupted recording back.
        SettingsStore.getInstance().prefs.edit().putBoolean("k_privacy_shown", true).commit();
        // With the privacy notice marked as shown, the dialog the activity opens is the
        // interrupted-file one.
        Robolectric.buildActivity(RecorderActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tip_interrupt_file),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting starts the recovery; the loop waits up to 5 s for the record to appear.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500 && RecordManager.getInstance().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        File recovered = new File(out.getParentFile(), "recovery_" + out.getName());
        assertFalse(out.exists());
        // The recovered file is renamed with a recovery_ prefix. It holds at least the 3000 ms
        // recorded, 96000 bytes, and its header size now matches its length.
        assertTrue(wavDataSize(recovered) >= 3000 * 32);
        assertEquals(recovered.length() - 44, wavDataSize(recovered));
        AudioFileEntry entry = RecordManager.getInstance().getRecord(0);
        assertEquals(recovered.getPath(), entry.getPath());
        // The one mark taken before the interruption is kept.
        assertEquals(1, entry.marks.size());
    }

    private static void battery(BatteryReceiver receiver, int level) {
        // Calls the receiver directly with a level, then runs what it posted to the main thread.
        receiver.onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lowBatteryAndARingingCallPause() throws Exception {
        SettingsStore.getInstance().prefs.edit().putBoolean("pause_on_call", true).commit();
        RecorderActivity activity = Robolectric.buildActivity(RecorderActivity.class).get();
        VoiceRecorder vr = activity.voiceRecorder = VoiceRecorder.getInstance();
        vr.setPauseOnPowerLow(true);
        vr.togglePause();
        activity.batteryLevel = 50;
        BatteryReceiver receiver = new BatteryReceiver(activity);
        battery(receiver, 11);
        assertTrue(vr.isRecording());
        // 10% is the default threshold; it pauses once, so a resumed recording goes on
        battery(receiver, 10);
        assertFalse(vr.isRecording());
        assertTrue(vr.isEngineActive());
        vr.togglePause();
        battery(receiver, 9);
        assertTrue(vr.isRecording());

        // With pause_on_call set at the start of this test, a ringing call pauses recording but
        // keeps the engine active.
        new CallStateListener(activity).onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "");
        assertFalse(vr.isRecording());
        assertTrue(vr.isEngineActive());

        // at 1% the recording is stopped and saved
        battery(receiver, 1);
        assertFalse(vr.isEngineActive());
        assertEquals(1, RecordManager.getInstance().getCount());
    }
}
