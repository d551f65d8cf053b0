/*
 * Reports how a BaseDialog ended: onResult with getResult() after the positive action, or onCancel
 * when the negative button is pressed.
 */
package app.dialog;

public interface Callback<T> {
    /**
     * result may be null, since several dialogs always return null.
     */
    void onResult(T result);

    void onCancel();
}
