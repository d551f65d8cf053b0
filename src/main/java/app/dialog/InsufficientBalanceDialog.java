/*
 * Tells the user the balance is insufficient and offers a go-buy button that opens PacketActivity.
 * The negative button keeps the default cancel label, and no title or custom view is shown.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.liuyun.record.R;
import com.solvavan.superrecorder.activity.PacketActivity;

import app.util.ViewUtils;

public class InsufficientBalanceDialog extends BaseDialog {

    public InsufficientBalanceDialog(Activity context) {
        super(context);
    }

    @Override
    public View createContentView() {
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public CharSequence getMessage() {
        return ViewUtils.getString(R.string.balance_insufficient);
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public int getPositiveText() {
        return R.string.go_buy;
    }

    @Override
    public void onConfirm() {
        // PacketActivity is started before super.onConfirm, so any callback runs after the
        // purchase screen has been launched.
        PacketActivity.start(this.activity);
        super.onConfirm();
    }
}
