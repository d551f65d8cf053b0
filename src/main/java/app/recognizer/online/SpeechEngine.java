/*
 * Contract for a recognizer fed with 16-bit samples: configure, start, write audio, pause, resume,
 * stop, and receive results through a LoadListener.
 */
package app.recognizer.online;

import app.recognizer.LoadListener;

public interface SpeechEngine {

    void setConfig(String type, String language, int sampleRate, int sourceType);

    void start();

    boolean writeAudio(short[] data, int size);

    void pause();

    void resume();

    void stop();

    void setListener(LoadListener callback);
}
