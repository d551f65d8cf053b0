package app.audio.file;

import app.util.ViewUtils;

import java.io.File;

/**
 * Writes the owner's markers and mark counter to the file on a background thread. On any exception
 * the file is passed to ViewUtils.delete.
 */
public class ExportThread extends Thread {
    public final File file;
    public final AudioFileEntry owner;

    public ExportThread(AudioFileEntry audioFileEntry, File file) {
        owner = audioFileEntry;
        this.file = file;
    }

    @Override
    public void run() {
        try {
            ViewUtils.saveMarkers(owner.marks, file, owner.markCount);
        } catch (Exception e) {
            ViewUtils.delete(file);
        }
    }
}
