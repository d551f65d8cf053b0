/*
 * Text-input dialog for renaming, titled with dialog_rename_title. The constructor's title
 * argument is the text prefilled in the field, not the dialog title.
 */
package app.dialog;

import android.app.Activity;

import com.liuyun.record.R;

import app.util.ViewUtils;

public class RenameDialog extends TextInputDialog {

    public RenameDialog(Activity context, String title) {
        super(context, ViewUtils.getString(R.string.dialog_rename_title), title);
    }
}
