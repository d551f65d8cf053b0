/*
 * Edits a name and a tag together. The field starts with the given name selected, and the tag row
 * opens a TagSelectDialog whose choice comes back through RenameTagListener into tag. On confirm
 * the callback receives {name, tag}. The keyboard opens once the field is attached and closes on
 * dismiss; a neutral button appears only when neutralTextRes is set.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.liuyun.record.R;

import app.recorder.core.TagManager;
import app.util.ViewUtils;

public class RenameTagDialog extends BaseDialog<String[]> {

    public EditText nameInput;
    public TextView tagText;
    public String name;
    /**
     * Holds a tag key, not a display name; an empty or null value shows the no_tag label.
     */
    public String tag;
    public DialogInterface.OnClickListener neutralListener;
    public int neutralTextRes = -1;
    /**
     * Main-looper handler used to defer showing the keyboard.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public RenameTagDialog(Activity context, String tag, String name) {
        super(context);
        this.name = name;
        this.tag = tag;
    }

    @Override
    public View createContentView() {
        View view = inflateLayout(R.layout.dialog_name_tag);
        nameInput = view.findViewById(R.id.et_title);
        nameInput.setText(name);
        // Selecting the old name means typing replaces it.
        nameInput.selectAll();
        nameInput.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Posted so the keyboard request runs after attachment completes.
                handler.post(() -> ViewUtils.showKeyboard(nameInput));
            }

            @Override
            public void onViewDetachedFromWindow(View view) {

            }
        });
        tagText = view.findViewById(R.id.tv_tag);
        updateTagText();
        View tagClickView = view.findViewById(R.id.tag_click_view);
        tagClickView.setOnClickListener(v -> {
            // Passing true enables adding tags and gives the picker a confirm button, so a tap
            // only highlights and the choice arrives on confirm.
            BaseDialog dialog = new TagSelectDialog(activity, tag, true);
            dialog.callback = new RenameTagListener(this);
            dialog.show();
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ViewUtils.hideKeyboard(nameInput);
    }

    @Override
    public CharSequence getMessage() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return ViewUtils.getString(R.string.dialog_rename_title);
    }

    @Override
    public String[] getResult() {
        // Reads the field at confirm time and keeps it in name; this needs createContentView to
        // have run.
        name = nameInput.getText().toString();
        return new String[]{name, tag};
    }

    @Override
    public int getNeutralText() {
        return neutralTextRes;
    }

    @Override
    public DialogInterface.OnClickListener getNeutralListener() {
        return neutralListener;
    }

    public final void updateTagText() {
        if (tagText == null) {
            return;
        }
        if (TextUtils.isEmpty(tag)) {
            tagText.setText(R.string.no_tag);
        } else {
            // Shows TagManager's display name for the key rather than the key itself.
            tagText.setText(TagManager.getInstance().getTagName(tag));
        }
    }

}
