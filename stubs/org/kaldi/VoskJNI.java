// Stands in for org.kaldi.VoskJNI, the native calls of the Vosk Android library: they answer from
// the stand-in KaldiRecognizer, in Vosk's JSON shapes.
package org.kaldi;

public class VoskJNI {
    /**
     * The ptr handle is ignored and the answer comes from the recognizer object, while Vosk's
     * native call works through the handle.
     */
    public static String KaldiRecognizer_Result(long ptr, KaldiRecognizer recognizer) {
        return recognizer.result();
    }

    public static String KaldiRecognizer_PartialResult(long ptr, KaldiRecognizer recognizer) {
        return recognizer.partialResult();
    }

    public static String KaldiRecognizer_FinalResult(long ptr, KaldiRecognizer recognizer) {
        return recognizer.finalResult();
    }
}
