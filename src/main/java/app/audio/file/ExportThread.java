package app.audio.file;

import c.t.z;

import java.io.File;

/**
 * Writes the owner's markers and mark counter to the file on a background thread. On any exception
 * the file is passed to z.b.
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
            z.a(owner.marks, file, owner.markCount);
        } catch (Exception e) {
            z.b(file);
        }
    }
}
