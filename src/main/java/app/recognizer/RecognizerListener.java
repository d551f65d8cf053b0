/*
 * Callback interface for live recognition being switched on and off.
 */
package app.recognizer;

/** Told when live recognition is turned on or off (RecognizerManager.setOpen). */
public interface RecognizerListener {
    void onOpen();

    void onClose();
}
