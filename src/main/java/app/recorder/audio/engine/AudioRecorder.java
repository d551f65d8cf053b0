/*
 * Drives one recording through its files. start() stores the settings and opens the first file,
 * tryResume() opens a further file when resumeNeeded is set and then begins capture, and pause()
 * halts capture. stop(), release() and fail() end the recording. Subclasses supply the steps:
 * prepare() runs once per file, capture() and halt() alternate, and close() runs once, through
 * release(). started and paused gate every public step, and segments lists each file in order with
 * its place on the timeline.
 */
package app.recorder.audio.engine;

import android.media.MediaRecorder;

import app.common.task.TaskHandler;
import app.recognizer.LoadListener;
import app.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * A recording engine. start() opens the first file and stays paused until tryResume() begins
 * capture. Positions are ms of recorded audio, pauses excluded: the timeline of marks and of
 * recognized text. Listeners are called on the main thread.
 */
public abstract class AudioRecorder {

    public interface RecorderListener {
        // The recording's files so far, each time capture begins: the list recovery reads.
        void saveRecoveryList(ArrayList<RecordSegment> segments);
    }

    /**
     * True from a successful start() until release(). Every public step returns early without it,
     * and postLevel drops levels once it is false.
     */
    public volatile boolean started;
    /**
     * True whenever capture is not running, including right after start(). Only a successful
     * tryResume() clears it.
     */
    public volatile boolean paused;
    // Set when a pause had to close the file, so the next resume opens a new one.
    public boolean resumeNeeded;
    public RecordListener recordListener;
    public RecorderListener recorderListener;
    public LoadListener loadListener;
    /**
     * Files in the order they were opened. This list is never empty while started is true, because
     * start() sets started only after the first file was added.
     */
    public final ArrayList<RecordSegment> segments = new ArrayList<>();
    public long startTime;
    public int source, sampleRate, bitRate, channels, encoder;
    public String dir, name, ext, sttPath, sttLanguage;
    public boolean noiseSuppressor, automaticGain;

    // Sets up the output of a new file.
    public abstract boolean prepare(File file);

    // Starts or continues capture.
    public abstract boolean capture();

    // Stops capture, keeping the output open.
    public abstract void halt();

    // Completes the output and frees the microphone.
    public abstract void close();

    public abstract long getPosition();

    /**
     * Opens the first file, dir/name+ext, and returns it; null when the output or the microphone
     * can't be set up.
     */
    public File start(int src, int rate, int bps, int ch, int enc, String dir, String name, String ext,
                      boolean ns, boolean agc, String sttPath, String sttLang) {
        // AMR-WB takes only 16 kHz mono.
        boolean amr = enc == MediaRecorder.AudioEncoder.AMR_WB;
        // Example: enc AMR_WB with 44100 Hz, 128000 bit/s and 2 channels still records at 16000
        // Hz, 23850 bit/s, mono.
        source = src;
        sampleRate = amr ? 16000 : rate;
        bitRate = amr ? 23850 : bps;
        channels = amr ? 1 : ch;
        encoder = enc;
        this.dir = dir;
        this.name = name;
        this.ext = ext;
        noiseSuppressor = ns;
        automaticGain = agc;
        this.sttPath = sttPath;
        sttLanguage = sttLang;
        // Only the list is cleared; files from an earlier recording are left on disk.
        segments.clear();
        startTime = System.currentTimeMillis();
        // paused starts true so that the first tryResume() begins capture. resumeNeeded starts
        // false because openSegment() below already opens the first file.
        paused = true;
        resumeNeeded = false;
        started = openSegment();
        return started ? segments.get(0).file : null;
    }

    // The next file: name, then name_1, name_2 ...
    public boolean openSegment() {
        RecordSegment segment = new RecordSegment();
        // The suffix is the number of files already opened. For example, the third file, opened
        // with two in the list, is name_2 plus ext.
        segment.file = new File(dir, (segments.isEmpty() ? name : name + "_" + segments.size()) + ext);
        segment.start = segments.isEmpty() ? 0 : getPosition();
        // A file that fails to prepare is never added, so segments lists only files that were set
        // up.
        if (!prepare(segment.file)) {
            return false;
        }
        segments.add(segment);
        return true;
    }

    public boolean tryResume() {
        if (!started || !paused) {
            return false;
        }
        // This reads as (resumeNeeded && !openSegment()) || !capture(). A new file is opened only
        // when the last pause closed one, and capture() is skipped when that open fails. Either
        // failure ends the recording through fail(), with status -1.
        if (resumeNeeded && !openSegment() || !capture()) {
            fail(-1, "capture failed");
            return false;
        }
        // This flag is cleared only on success, so a failed open leaves it set.
        resumeNeeded = false;
        paused = false;
        if (recorderListener != null) {
            // The listener gets a copy, so later files don't change what it stored. The list is
            // sent on every resume, so it includes files opened after pauses.
            recorderListener.saveRecoveryList(new ArrayList<>(segments));
        }
        return true;
    }

    public void resume() {
        if (tryResume() && recordListener != null) {
            recordListener.onResumed();
        }
    }

    public void pause() {
        if (started && !paused) {
            paused = true;
            halt();
            if (recordListener != null) {
                recordListener.onPaused();
            }
        }
    }

    // Stops and keeps the recording.
    public void finish() {
        stop(true);
    }

    // Stops and deletes the recording.
    public void reset() {
        stop(false);
    }

    public void stop(boolean keep) {
        if (!started) {
            // After fail() or release(), started is false. stop() then neither deletes files nor
            // sends onSegmentsReady.
            return;
        }
        // release() halts and closes the engine first, so the position read next is final.
        release();
        RecordSegment last = segments.get(segments.size() - 1);
        // Only the last file still has duration 0, because a pause that closed a file gave it a
        // duration. Example: a last file starting at 12000 with a final position of 15500 gets
        // 3500.
        last.duration = getPosition() - last.start;
        if (!keep) {
            for (RecordSegment segment : segments) {
                ViewUtils.delete(segment.file);
            }
            segments.clear();
        }
        if (recordListener != null) {
            recordListener.onStopped();
            recordListener.onSegmentsReady(new ArrayList<>(segments), startTime);
        }
    }

    // Stops without reporting: the files stay, and the recovery list offers them on the next start.
    public void release() {
        if (started) {
            started = false;
            // A paused engine was already halted by pause(), so it is not halted again.
            if (!paused) {
                halt();
            }
            close();
        }
    }

    // Stops, keeping the files for recovery, and reports the failure.
    public void fail(int status, String msg) {
        release();
        if (recordListener != null) {
            recordListener.onStatusChanged(status, msg);
        }
    }

    // May be called from any thread; dropped once the recording is over.
    public void postLevel(int peak, long position, long size) {
        // Scales a 16-bit peak to 0..160. Example: 16384 * 160 / 32768 = 80.
        short level = (short) (peak * 160 / 32768);
        TaskHandler.getHandler().post(() -> {
            // started is checked when the post runs, so levels queued before the recording ended
            // are dropped.
            if (started && recordListener != null) {
                recordListener.onSampleRead(level, position, size);
            }
        });
    }

    public void setLoadListener(LoadListener listener) {
        loadListener = listener;
    }

    public void setRecordListener(RecordListener listener) {
        recordListener = listener;
    }
}
