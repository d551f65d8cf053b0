/*
 * Callback interface for recognized speech segments and for the recognizer's stop.
 */
package app.recognizer;

/** Receives a recognizer's segments and its end. */
public interface LoadListener {
    void onResult(SpeechSegment segment);

    void onStop();
}
