/*
 * Implements the engine steps on MediaRecorder. prepare() builds and prepares a recorder for each
 * file, capture() starts or resumes it, and close() stops and releases it. halt() pauses the
 * recorder; before Android 7 it instead closes the file and sets resumeNeeded. Time comes from the
 * elapsed-realtime clock: position holds the finished runs and runStart marks the current run.
 * levelTask reports while capturing.
 */
package app.recorder.audio.engine;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import app.common.task.TaskHandler;

import java.io.File;
import java.io.IOException;

/**
 * Records AAC, M4A or AMR with MediaRecorder. Before Android 7 MediaRecorder can't pause, so a
 * pause ends the file and the resume goes on in a new one.
 */
public class SimpleRecorder extends AudioRecorder {
    public MediaRecorder recorder;
    public File file;
    // MediaRecorder was started, so capture continues with resume().
    public boolean running;
    // ms recorded before the current run, and when that run began (-1: not capturing).
    public long position;
    public long runStart = -1;
    /**
     * Reposts itself every 40 ms. capture() starts it, and both halt() and close() remove it.
     */
    public final Runnable levelTask = new Runnable() {
        @Override
        public void run() {
            postLevel(recorder.getMaxAmplitude(), getPosition(), file.length());
            TaskHandler.getHandler().postDelayed(this, 40);
        }
    };

    @Override
    public boolean prepare(File file) {
        this.file = file;
        // Only the first file resets the time, so later files continue the same timeline.
        if (segments.isEmpty()) {
            position = 0;
        }
        // A new MediaRecorder must be started, not resumed.
        running = false;
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(source);
            // AMR-WB gets its own container, a .aac extension gets raw ADTS, and anything else
            // gets MPEG-4.
            recorder.setOutputFormat(encoder == MediaRecorder.AudioEncoder.AMR_WB ? MediaRecorder.OutputFormat.AMR_WB
                    : ".aac".equals(ext) ? MediaRecorder.OutputFormat.AAC_ADTS : MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(encoder);
            recorder.setAudioSamplingRate(sampleRate);
            recorder.setAudioChannels(channels);
            recorder.setAudioEncodingBitRate(bitRate);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            return true;
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            return false;
        }
    }

    @Override
    public boolean capture() {
        try {
            if (running) {
                recorder.resume();
            } else {
                recorder.start();
            }
        } catch (RuntimeException e) {
            return false;
        }
        running = true;
        runStart = SystemClock.elapsedRealtime();
        TaskHandler.getHandler().post(levelTask);
        return true;
    }

    @Override
    public void halt() {
        // Folded in before runStart is cleared, because getPosition() still needs the start of the
        // run.
        position = getPosition();
        runStart = -1;
        TaskHandler.getHandler().removeCallbacks(levelTask);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recorder.pause();
        } else {
            close();
            RecordSegment segment = segments.get(segments.size() - 1);
            // The closed file's length in timeline ms. The next file's start will equal position.
            segment.duration = position - segment.start;
            resumeNeeded = true;
        }
    }

    @Override
    public void close() {
        TaskHandler.getHandler().removeCallbacks(levelTask);
        if (recorder != null) {
            try {
                if (running) {
                    recorder.stop();
                }
            } catch (RuntimeException e) {
                // stop() throws when nothing was recorded: the file is left unfinished
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public long getPosition() {
        // Example: position 5000 with a run begun 2000 ms ago gives 7000. While halted, the result
        // stays 5000.
        return runStart < 0 ? position : position + SystemClock.elapsedRealtime() - runStart;
    }
}
