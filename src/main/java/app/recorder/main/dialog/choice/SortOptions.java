/*
 * A plain holder shared with SortDialog, which writes index when an entry is tapped.
 */
package app.recorder.main.dialog.choice;

/**
 * The entries of a single-choice list and the index of the chosen one.
 */
public class SortOptions {
    public String title;
    public String[] names;
    public int index;

    public SortOptions(String title, String[] names, int index) {
        this.title = title;
        this.names = names;
        this.index = index;
    }

    public String getSelectedName() {
        // index must lie within names; the value given to the constructor is not checked.
        return names[index];
    }
}
