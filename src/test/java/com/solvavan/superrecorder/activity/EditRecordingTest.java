/*
 * Tests the trim, volume and voice-change pages, each of which writes a new recording that
 * RecordManager lists at row 0. setUp resets the singletons, waits for the load, then stores a 3
 * s, 440 Hz tone as a 16 kHz mono WAV and keeps its entry. open starts a page the way the app
 * does: the page's start helper runs on a throwaway host activity, and the intent it fires builds
 * the page. waitFor pumps the main looper while polling, because export runs off the main thread
 * and registers its result back on it. samples reads little-endian 16-bit PCM from byte ranges,
 * with 44 used as the WAV header size.
 */
package com.solvavan.superrecorder.activity;

import static app.TestSupport.flush;
import static app.TestSupport.mountStorage;
import static app.TestSupport.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.SeekBar;

import com.liuyun.record.R;
import com.superlab.billing.ProfessionalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.audio.file.AudioFileEntry;
import app.recorder.audio.engine.AdvancedRecorder;
import app.recorder.core.RecordManager;
import app.recorder.core.TagManager;
import app.recorder.support.SettingsStore;
import app.soundchange.SoundChangeManager;
import app.util.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class EditRecordingTest {
    /**
     * Mono 16-bit audio at this rate takes RATE samples and 2 × RATE bytes per second.
     */
    static final int RATE = 16000;
    RecordManager records;
    AudioFileEntry entry;

    @Before
    public void setUp() throws Exception {
        mountStorage();
        RecordManager.instance = null;
        TagManager.instance = null;
        SettingsStore.instance = null;
        SoundChangeManager.instance = null;
        records = RecordManager.getInstance();
        flush(); // the load runs on the worker, then publishes on the main thread
        // A 3 s, 440 Hz mono tone.
        short[] tone = new short[RATE * 3];
        for (int i = 0; i < tone.length; i++) {
            // A peak of 8000 leaves room for the volume test's halving (expected 4000) without
            // clipping.
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        File wav = wav("tone.wav", tone);
        records.addRecord(wav.getPath(), 3000, System.currentTimeMillis(), null, null, 0, 0);
        // The record just added is at row 0.
        entry = records.getRecord(0);
    }

    /**
     * Polls up to 1000 times at 10 ms (about 10 s), then asserts, so a timeout fails the test
     * instead of passing silently.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static <T extends Activity> T open(Class<T> page, Consumer<Activity> start) {
        // A bare Activity hosts the start call, so the started intent can be read from its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    static short[] samples(byte[] data, int from, int to) {
        // from and to are byte offsets, and the range yields (to − from) / 2 samples.
        short[] s = new short[(to - from) / 2];
        ByteBuffer.wrap(data, from, to - from).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    @Test
    public void trimCutsTheRangeIntoANewRecording() throws Exception {
        TrimAudioActivity page = open(TrimAudioActivity.class, a -> TrimAudioActivity.start(a, entry));
        // The bars are in milliseconds: keeping 500 to 2000 gives a 1500 ms cut.
        page.startBar.setProgress(500);
        page.endBar.setProgress(2000);
        page.findViewById(R.id.btn_save).performClick();
        waitFor(() -> records.getCount() == 2);

        AudioFileEntry cut = records.getRecord(0);
        assertEquals(1500, cut.getDuration());
        byte[] data = Files.readAllBytes(new File(cut.getPath()).toPath());
        byte[] source = Files.readAllBytes(new File(entry.getPath()).toPath());
        // 1500 ms is 24000 samples, or 48000 bytes, which equals RATE × 3, plus the 44-byte
        // header.
        assertEquals(44 + RATE * 3, data.length);
        // The cut's first sample is the source sample at 500 ms: byte 44 + 500 × 32 = 44 + RATE.
        assertEquals(samples(source, 44 + RATE, 46 + RATE)[0], samples(data, 44, 46)[0]);
    }

    @Test
    public void volumeScalesTheSamplesAndCancelLeavesNoFile() throws Exception {
        // A pass-through "AAC encoder": each ADTS frame carries the PCM it was given.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Because the encoder passes the PCM straight through, the output frames can be compared
        // sample by sample with the source.
        SetVolumeActivity page = open(SetVolumeActivity.class, a -> SetVolumeActivity.start(a, entry));
        ((SeekBar) page.findViewById(R.id.sb_volume)).setProgress(40);
        // With progress 40 on sb_volume, every sample is expected to come out halved.
        page.findViewById(R.id.btn_save).performClick();
        waitFor(() -> records.getCount() == 2);

        // The output keeps the source's name with an .aac extension.
        assertTrue(records.getRecord(0).getPath().endsWith("tone.aac"));
        byte[] aac = Files.readAllBytes(new File(records.getRecord(0).getPath()).toPath());
        // Bytes 44 to 44 + RATE × 6 cover all 48000 samples of the 3 s tone.
        short[] source = samples(Files.readAllBytes(new File(entry.getPath()).toPath()), 44, 44 + RATE * 6);
        int n = 0;
        for (int pos = 0; pos < aac.length; ) {
            // The ADTS frame length is 13 bits spread over bytes 3 to 5 and includes the 7-byte
            // header, so the payload is pos + 7 up to pos + length.
            int length = (aac[pos + 3] & 3) << 11 | (aac[pos + 4] & 0xFF) << 3 | (aac[pos + 5] & 0xFF) >> 5;
            for (short s : samples(aac, pos + 7, pos + length)) {
                // Math.round rounds halves up, so 8000 becomes 4000 and −1 becomes 0.
                assertEquals(Math.round(source[n++] * 0.5f), s);
            }
            pos += length;
        }
        // Every source sample came through exactly once, with nothing dropped or added.
        assertEquals(source.length, n);

        // Cancelled at once: neither a new recording nor its file stays.
        page = open(SetVolumeActivity.class, a -> SetVolumeActivity.start(a, entry));
        page.findViewById(R.id.btn_save).performClick();
        // Cancels through the progress dialog's negative button straight after saving.
        page.progressDialog.buildDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SetVolumeActivity cancelled = page;
        // Waits until the export task has finished, so its cleanup has run before the file is
        // checked.
        waitFor(() -> cancelled.exportTask.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(new File(page.outputPath).exists());
        // The count is still 2, from the first export only.
        assertEquals(2, records.getCount());
    }

    @Test
    public void volumeOfAnMp3RecordingDecodesItWithJump3r() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // The tone, encoded to MP3 as the recorder does it.
        AdvancedRecorder recorder = new AdvancedRecorder();
        recorder.sampleRate = RATE;
        recorder.channels = 1;
        recorder.bitRate = 64000;
        recorder.encoder = AdvancedRecorder.MP3;
        File mp3 = new File(ViewUtils.getRecordDirectory(), "tone.mp3");
        assertTrue(recorder.prepare(mp3));
        byte[] source = Files.readAllBytes(new File(entry.getPath()).toPath());
        // Each step is RATE / 25 = 640 samples (40 ms), or 1280 bytes. The 96000 data bytes divide
        // into exactly 75 steps.
        for (int at = 44; at < source.length; at += RATE / 25 * 2) { // 40 ms a read
            recorder.encode(samples(source, at, at + RATE / 25 * 2), RATE / 25);
        }
        // close must follow the last encode so the MP3 file is complete before it is stored.
        recorder.close();
        records.addRecord(mp3.getPath(), 3000, System.currentTimeMillis(), null, null, 0, 0);

        SetVolumeActivity page = open(SetVolumeActivity.class, a -> SetVolumeActivity.start(a, records.getRecord(0)));
        ((SeekBar) page.findViewById(R.id.sb_volume)).setProgress(40);
        page.findViewById(R.id.btn_save).performClick();
        // Three rows now: the tone, the MP3 and the volume result.
        waitFor(() -> records.getCount() == 3);

        // 3 s of the tone at half its 8000 peak, give or take the coder's delay.
        byte[] aac = Files.readAllBytes(new File(records.getRecord(0).getPath()).toPath());
        int n = 0, peak = 0;
        for (int pos = 0; pos < aac.length; ) {
            int length = (aac[pos + 3] & 3) << 11 | (aac[pos + 4] & 0xFF) << 3 | (aac[pos + 5] & 0xFF) >> 5;
            for (short s : samples(aac, pos + 7, pos + length)) {
                // The peak is taken only between the first and second second, away from the
                // coder's start and end.
                peak = n++ > RATE && n < RATE * 2 ? Math.max(peak, Math.abs(s)) : peak;
            }
            pos += length;
        }
        // The sample count may differ from 48000 by up to 2000, for encoder delay and padding.
        assertEquals(RATE * 3, n, 2000);
        // Half of the 8000 peak, within 200 for the lossy round trip.
        assertEquals(4000, peak, 200);
    }

    @Test
    public void voicePresetShiftsThePitchBySemitones() throws Exception {
        VoiceChangeActivity page = open(VoiceChangeActivity.class, a -> VoiceChangeActivity.start(a, entry));
        // Without an account a preset opens the purchase page.
        page.listView.performItemClick(null, 3, 3);
        assertEquals(ProfessionalActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        SettingsStore.getInstance().saveOnlineAccount("u1", "tk");
        // With an account stored, the same click selects the preset instead of leaving the page.
        page.listView.performItemClick(null, 3, 3);
        page.findViewById(R.id.btn_save).performClick();
        waitFor(() -> records.getCount() == 2);

        byte[] data = Files.readAllBytes(new File(records.getRecord(0).getPath()).toPath());
        // Reads from byte 44 + 8000, which is sample 4000 (0.25 s), up to byte 44 + RATE × 4,
        // which is sample 32000 (2 s).
        short[] s = samples(data, 44 + RATE / 2, 44 + RATE * 4);
        int crossings = 0;
        for (int i = 1; i < s.length; i++) {
            if ((s[i - 1] < 0) != (s[i] < 0)) {
                crossings++;
            }
        }
        // A sine crosses zero twice per cycle, so half the crossings divided by 1.75 s gives the
        // frequency.
        double hz = crossings / 2.0 / (s.length / (double) RATE);
        // Preset 3 is +4 semitones.
        assertEquals(440 * Math.pow(2, 4 / 12.0), hz, 5);
    }
}
