/*
 * Carries the TagSelectDialog outcome back into RenameTagDialog. A confirmed choice replaces its
 * tag, and either outcome redraws the tag label.
 */
package app.dialog;

public class RenameTagListener implements Callback {

    public final RenameTagDialog dialog;

    @Override
    public void onResult(Object result) {
        // TagSelectDialog.getResult gives null when TagManager does not know the selected key, so
        // null here shows the no_tag label.
        String tag = (String) result;
        dialog.tag = tag;
        dialog.updateTagText();
    }

    @Override
    public void onCancel() {
        // Keeps the tag as it was and only redraws the label from TagManager.
        dialog.updateTagText();
    }

    public RenameTagListener(RenameTagDialog renameTagDialog) {
        this.dialog = renameTagDialog;
    }
}
