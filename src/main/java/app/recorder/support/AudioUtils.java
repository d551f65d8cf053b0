/*
 * getInstance() lazily builds one shared instance. waveforms maps an audio path to its overview in
 * memory, getWaveformFile() maps the same path to its cache file, and writeWaveform() stores an
 * overview in that file.
 */
package app.recorder.support;

import com.solvavan.superrecorder.App;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Waveform overviews of recordings: kept in memory by audio path, and cached as files in the app's
 * storage so a list or editor need not decode the audio again.
 */
public class AudioUtils {
    /**
     * volatile, so the double-checked creation in getInstance() publishes a fully built instance.
     */
    public static volatile AudioUtils instance;
    public Map<String, Waveform> waveforms = new HashMap<>();

    public static class Waveform {
        public short[] samples;
        public short peak;
    }

    public static AudioUtils getInstance() {
        if (instance == null) {
            synchronized (AudioUtils.class) {
                if (instance == null) {
                    instance = new AudioUtils();
                }
            }
        }
        return instance;
    }

    /**
     * One file per audio path; the hash keeps two recordings with the same name in different
     * folders apart.
     */
    public File getWaveformFile(String path) {
        File dir = new File(App.context.getFilesDir(), "waveform");
        // Example: /a/rec.m4a becomes waveform/rec.m4a.<hex of the full path's hashCode>.
        return new File(dir, new File(path).getName() + "." + Integer.toHexString(path.hashCode()));
    }

    /**
     * Layout: version, peak, sample count, samples. A failed write leaves no partial file.
     */
    public void writeWaveform(int version, File file, Waveform waveform) {
        // Creates the waveform folder on first use.
        file.getParentFile().mkdirs();
        // DataOutputStream writes big-endian: 4 + 2 + 4 bytes, then 2 per sample. For example, 100
        // samples take 210 bytes.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(version);
            out.writeShort(waveform.peak);
            out.writeInt(waveform.samples.length);
            for (short s : waveform.samples) {
                out.writeShort(s);
            }
        } catch (IOException e) {
            file.delete();
        }
    }
}
