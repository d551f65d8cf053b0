/*
 * Static helpers shared by the Robolectric tests. They prepare the environment (granted storage
 * permissions, mounted storage, no open database), write test files into the app's recording and
 * storage folders, and drain the background task queue and then the main looper. They also feed
 * the shadow microphone a generated sine tone.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.solvavan.superrecorder.helper.MyDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.common.task.TaskHandler;
import app.util.ViewUtils;

/** Set-up steps the Robolectric tests share. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Grants storage (and the extra) permissions, mounts storage and closes the database. */
    public static void mountStorage(String... extraPermissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Extra permissions are granted in a second call, so the storage ones are always granted
        // even when none are passed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(extraPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shared instance is closed before it is dropped, so no connection stays open once the
        // reference is gone.
        if (MyDatabase.instance != null) {
            MyDatabase.instance.close();
        }
        MyDatabase.instance = null;
    }

    /** Runs what the worker has queued, then the main-thread posts it made. */
    public static void flush() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch opens when the worker runs this empty message. await fails the test after 10
        // seconds instead of hanging.
        TaskHandler.sendEmpty((what, a1, a2, obj) -> done.countDown(), 0);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Runs the main-thread messages posted by the worker's tasks; they exist only once the
        // latch has opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file of size zero bytes in the recording folder. */
    public static File audio(String name, int size) throws Exception {
        File f = new File(ViewUtils.getRecordDirectory(), name);
        // Writes size bytes of zero and replaces any file of that name; e.g. audio("a.m4a", 100)
        // gives a 100-byte file.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /** Writes the tags file ("id>>name" joined by ",,"). */
    public static File writeTags(String text) {
        // text is stored as given; e.g. writeTags("1>>Work,,2>>Home") describes tags 1 and 2. The
        // db folder is created if it is missing.
        File tags = new File(ViewUtils.getStorageRoot(), "db/tags");
        tags.getParentFile().mkdirs();
        ViewUtils.writeText(text, tags, false);
        return tags;
    }

    /** The samples as little-endian 16-bit PCM. */
    public static byte[] pcm(short[] samples) {
        // The order is set before asShortBuffer because the short view takes the buffer's byte
        // order when it is created; e.g. sample 0x0102 becomes bytes 02 01. The view shares the
        // backing array, so nothing needs copying back.
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples);
        return pcm.array();
    }

    /** Writes a 16 kHz mono 16-bit WAV file in the recording folder. */
    public static File wav(String name, short[] samples) throws Exception {
        byte[] pcm = pcm(samples);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size (36 plus data), a 16-byte fmt chunk, format 1 (PCM), 1
        // channel, 16000 Hz, byte rate 16000 × 2 = 32000, block align 2, 16 bits, then the data
        // size. E.g. 1600 samples give 3200 data bytes, a RIFF size of 3236 and a 3244-byte file.
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        File file = new File(ViewUtils.getRecordDirectory(), name);
        Files.write(file.toPath(), ByteBuffer.allocate(44 + pcm.length).put(header.array()).put(pcm).array());
        return file;
    }

    /** The microphone hears a 440 Hz tone, 16 kHz, a buffer about every millisecond. */
    public static void playTone() {
        // Every AudioRecord gets a fresh source with t at 0. t keeps counting across reads, so the
        // sine carries on without a jump between buffers.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Amplitude 8000 of the 32767 a short holds; at 16 kHz, one 440 Hz period is
                    // about 36 samples.
                    buffer[offset + i] = (short) (8000 * Math.sin(t++ * 2 * Math.PI * 440 / 16000));
                }
                try {
                    // The pause paces the reads; an interrupt only cuts it short, and the read
                    // still returns size.
                    Thread.sleep(1);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
    }
}
