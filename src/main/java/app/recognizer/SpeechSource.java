/*
 * Common view of a recognition source: whether it is online, punctuation, language, title and
 * path.
 */
package app.recognizer;

/**
 * A recognition model or language: a local model (RecognizerMode), an online language
 * (SpeechSourceItem) or the stored choice (ModelInfo).
 */
public interface SpeechSource {
    boolean isOnline();

    boolean getEnableAutomaticPunctuation();

    String getLanguage();

    String getTitle();

    String getPath();
}
