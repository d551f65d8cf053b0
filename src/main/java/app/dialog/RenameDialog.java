package app.dialog;

import android.app.Activity;

import com.liuyun.record.R;

import c.t.z;

/**
 * Uses the rename title. The constructor's title argument becomes the prefilled text.
 */
public class RenameDialog extends TextInputDialog {

    public RenameDialog(Activity context, String title) {
        super(context, z.a(R.string.dialog_rename_title), title);
    }
}
