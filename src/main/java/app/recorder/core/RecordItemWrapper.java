package app.recorder.core;

import app.audio.file.AudioFileEntry;
import app.audio.file.Marker;

public class RecordItemWrapper {
    public int type;
    public AudioFileEntry entry;

    public RecordItemWrapper(int type, AudioFileEntry entry) {
        this.type = type;
        this.entry = entry;
    }

    /**
     * The marker's label is the layout number as decimal text, so 3 becomes "3".
     */
    public final Marker createItem(long position, int layout) {
        Marker marker = new Marker(position, "" + layout);
        return marker;
    }

    public final void save() {
        entry.saveInfoFile();
        RecordManager.getInstance().updateRecord(entry);
    }
}
