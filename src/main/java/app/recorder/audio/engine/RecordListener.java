/*
 * Callbacks through which AudioRecorder reports capture state, levels, failures and the finished
 * files.
 */
package app.recorder.audio.engine;

import java.util.List;

/**
 * Events of a recording engine, delivered on the main thread.
 */
public interface RecordListener {
    // Capture started, at the start of a recording and on every resume.
    void onResumed();

    void onPaused();

    void onStopped();

    // The engine failed and stopped; its files stay for recovery.
    void onStatusChanged(int status, String msg);

    /**
     * About every 40 ms while capturing: the level (0..160) of the latest audio, the recorded
     * time in ms and the bytes written so far.
     */
    void onSampleRead(short level, long duration, long size);

    // After onStopped: the recording's files and the time it started.
    void onSegmentsReady(List<RecordSegment> segments, long startTime);
}
