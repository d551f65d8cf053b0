/*
 * Single-line text entry with a title and prefilled text, fully selected so typing replaces it.
 * The keyboard opens once the field is attached and closes on dismiss. getResult returns the
 * current text as a String and also stores it in initialText.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.util.ViewUtils;

import com.liuyun.record.R;

public class TextInputDialog extends BaseDialog {

    public String title;

    public String initialText;
    public EditText editText;

    public TextInputDialog(Activity context, String title, String initialText) {
        super(context);
        this.initialText = initialText;
        this.title = title;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getMessage() {
        return null;
    }

    @Override
    public View createContentView() {
        View view = inflateLayout(R.layout.dialog_simple_edittext);
        editText = view.findViewById(R.id.et_title);
        editText.setText(initialText);
        editText.selectAll();
        editText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Posting defers showKeyboard until after the attach callback returns, when the field is
                // already in a window.
                mainHandler.post(() -> ViewUtils.showKeyboard(editText));
            }

            @Override
            public void onViewDetachedFromWindow(View view) {

            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // editText is set by createContentView, which buildDialog runs before the dialog can be
        // shown or dismissed.
        ViewUtils.hideKeyboard(editText);
    }

    @Override
    public Object getResult() {
        // Requires createContentView to have run, which buildDialog does before any button exists.
        initialText = editText.getText().toString();
        return initialText;
    }

    /**
     * The field initializer runs at construction, so the handler is ready before createContentView
     * uses it.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
}
