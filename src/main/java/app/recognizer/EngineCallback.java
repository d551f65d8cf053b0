/*
 * Callback interface that receives a local recognition model's updated mode object.
 */
package app.recognizer;

import com.solvavan.superrecorder.dao.data.RecognizerMode;

/** Follows a local model's download: its state and current size. */
public interface EngineCallback {
    void onModeChanged(RecognizerMode mode);
}
