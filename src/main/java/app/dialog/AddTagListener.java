/*
 * Handles the text typed into the new-tag input opened from a TagSelectDialog. It registers the
 * tag with TagManager and, if that succeeds, adds a chip for it to the open dialog and highlights
 * it.
 */
package app.dialog;

import app.recorder.core.TagManager;

public class AddTagListener implements Callback {

    public final TagSelectDialog tagDialog;

    @Override
    public void onResult(Object result) {
        // The result comes from TextInputDialog.getResult, so it is always a String.
        String tag = (String) result;
        TagManager.Tag newTag = TagManager.getInstance().addTag(tag);
        // A null return means TagManager did not add the tag, so the dialog is left unchanged.
        if (newTag != null) {
            // Position 1 in both tagViews and the layout puts the new chip right after the "no
            // tag" chip at 0. createTagView only records the chip in tagViews, so the layout
            // insertion here is needed.
            tagDialog.tagLayout.addView(tagDialog.createTagView(1, newTag.name,
                    newTag.key, tagDialog.tagLayout), 1);
            // This listener is attached only when addEnabled is true, where the dialog has a
            // confirm button, so selectTag just moves the highlight.
            tagDialog.selectTag(newTag.key);
        }
    }

    @Override
    public void onCancel() {
    }

    public AddTagListener(TagSelectDialog dialog) {
        this.tagDialog = dialog;
    }
}
