/*
 * Applies the selected voice-change preset to audio byte buffers through SoundTouch. The
 * constructor takes the preset index from settings only when both an online id and a token are
 * set, and uses 0 otherwise. Processing is enabled only when that preset's pitch differs from 1.
 */
package app.soundchange;

import android.text.TextUtils;

import com.smp.soundtouchandroid.SoundTouch;
import com.solvavan.superrecorder.App;

import app.recorder.support.SettingsStore;

import java.nio.ByteBuffer;

public class SoundEffectProcessor {
    public SoundTouch soundTouch;
    public boolean enabled;
    public float pitch;
    public SoundEffectProcessor(int sampleRate, int channels) {
        SoundChangeManager instance = SoundChangeManager.getInstance(App.context);
        instance.buildChanges(0);
        int typePosition = 0;
        if ( !TextUtils.isEmpty(SettingsStore.getInstance().getOnlineId())
                && !TextUtils.isEmpty(SettingsStore.getInstance().getOnlineToken())) {
            typePosition = SettingsStore.getInstance().getSoundTouchIndex();
        } else {
            typePosition = 0;
        }
        // An index beyond the list gives no preset and pitch 1.0, e.g. index 7 with six presets
        // leaves processing off.
        SoundChangeItem parameter = instance.changes.size() > typePosition ?  instance.changes.get(typePosition) : null;
        float pitch;
        if (parameter != null) {
            pitch = parameter.pitch;
        } else {
            pitch = 1.0F;
        }
        this.pitch = pitch;
        enabled = pitch != 1 ;
        if (enabled) {
            soundTouch = new SoundTouch(channels, sampleRate, pitch);
        }
    }


    public ByteBuffer process(ByteBuffer input, int len) {
        // Without a processor the input is returned as is, with its position unchanged.
        if (input == null || soundTouch == null) {
            return input;
        }

        // Runs the samples through the native processor in place
        byte[] src = new byte[len];
        // Reads len bytes from the current position, so input must have at least len remaining;
        // the result wraps only the m bytes taken back, which may be fewer than len.
        input.get(src);
        SoundTouch.putBytes(soundTouch.track, src, src.length);
        int m = SoundTouch.getBytes(soundTouch.track, src, src.length);
        input = ByteBuffer.wrap(src, 0, m);

        return input;
    }

}
