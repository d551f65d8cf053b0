/*
 * Callback interface for source changes, messages for the user and the end of model work.
 */
package app.recognizer;

/** Hears from a recognizer's source keeper: the chosen source and the end of its model work. */
public interface ResultListener {
    void onSpeechSourceChanged(SpeechSource source);

    // A message for the user, such as a failed model download.
    void onTextReceived(String text);

    // A model list load or download has ended.
    void onIdle();
}
