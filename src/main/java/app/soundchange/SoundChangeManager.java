/*
 * Keeps one lazily created, shared list of six voice-change presets, each pairing a title string
 * with a pitch value and an id equal to its list index.
 */
package app.soundchange;

import android.content.Context;

import com.liuyun.record.R;

import java.util.ArrayList;
import java.util.List;

public class SoundChangeManager {
    public static SoundChangeManager instance;


    public List<SoundChangeItem> changes = new ArrayList<>();

    // Builds the presets once; later calls return the cached list
    public List<SoundChangeItem> buildChanges(int position) {
        // position only matters on the first build, where the item whose id equals it is selected;
        // later calls ignore position.
        if (changes.size() >  0) {
            return changes;
        }

        float[] pitchs = new float[]{1.0f, 10f, -2f, 4f, -6f, -11f};
        int[] stringIds = new int[]{R.string.sound_change_normal, R.string.sound_change_gaoguai, R.string.sound_change_dashu,
                R.string.sound_change_luoli, R.string.sound_change_guaishow, R.string.sound_change_damowang};
        for (int i = 0; i < pitchs.length; ++ i) {
            SoundChangeItem item = new SoundChangeItem();
            item.id = changes.size();
            item.textResId = stringIds[i];
            item.pitch = pitchs[i];
            if (item.id == position) {
                item.selected = true;
            }
            changes.add(item);
        }

        return changes;
    }

    public static SoundChangeManager getInstance(Context context) {
        if (instance == null) {
            // Double-checked: the lock is taken only while no instance exists yet.
            synchronized (SoundChangeManager.class) {
                if (instance == null) {
                    instance = new SoundChangeManager();
                }
            }
        }

        return instance;
    }
}
