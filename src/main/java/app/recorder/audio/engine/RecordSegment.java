/*
 * Plain data that AudioRecorder fills for each file it opens.
 */
package app.recorder.audio.engine;

import java.io.File;

/**
 * One file of a recording: where it starts on the recording's timeline and how long it runs, in
 * ms. A duration of 0 means the file is still being written.
 */
public class RecordSegment {
    public File file;
    public long start;
    public long duration;
}
