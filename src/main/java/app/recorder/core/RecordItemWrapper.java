/*
 * Pairs a list row type with an AudioFileEntry. save writes the entry's info file first and then
 * queues its database update through RecordManager.
 */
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
     * The marker's label is the number as decimal text, so 3 becomes "3".
     */
    public final Marker createItem(long position, int number) {
        return new Marker(position, "" + number);
    }

    public final void save() {
        entry.saveInfoFile();
        RecordManager.getInstance().updateRecord(entry);
    }
}
