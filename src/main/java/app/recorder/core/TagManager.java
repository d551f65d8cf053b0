/*
 * Keeps user tags in memory as a list and a key-to-name map, and persists them in one text file
 * where each tag is written as key>>name and entries are joined with ,,. The file is read once,
 * after getInstance finds storage permission and a usable directory, by posting message 0 to
 * TaskHandler. addTag appends one entry through message 1, and message 2 rewrites the whole file
 * from the list. The list holds the newest tags first while the file holds them oldest first.
 * Changes end with notifyListeners, which posts the current tag count to each registered
 * TagListener.
 */
package app.recorder.core;

import android.Manifest;
import android.text.TextUtils;

import app.util.ViewUtils;

import com.liuyun.record.R;
import com.solvavan.superrecorder.App;

import app.common.task.TaskHandler;
import app.recorder.support.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TagManager implements TaskHandler.Callback {
    public File tagsFile;
    public static volatile TagManager instance;
    /**
     * Stays true until getTagsFile first returns a file, so the load is retried on later
     * getInstance calls while permission is missing, and runs at most once after that.
     */
    public boolean needsLoad = true;
    public ArrayList<Tag> tags = new ArrayList<>();
    public HashMap<String, String> tagNames = new HashMap<>();

    //获取单例，首次可读取存储时加载tag
    public static TagManager getInstance() {
        if (instance == null) {
            synchronized (TagManager.class) {
                if (instance == null) {
                    instance = new TagManager();
                }
            }
        }

        if (instance.needsLoad && instance.getTagsFile() != null) {
            instance.needsLoad = false;
            TaskHandler.sendEmpty(instance, 0);
        }
        return instance;
    }

    public final File getTagsFile() {
        // The file is cached once found; null means the storage permissions are not both granted
        // or the db directory could not be created, and getInstance then skips loading.
        if (tagsFile == null) {
            if (!PermissionHelper.hasAllPermissions(App.context, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                return null;
            }
            File file = new File(ViewUtils.getStorageRoot(), "db/tags");
            File parent = file.getParentFile();
            if (parent == null) {
                return null;
            }
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    return null;
                }
            }
            tagsFile = file;
        }
        return tagsFile;
    }
    //获取Tag的显示名称，没有时用默认名称
    public String getTagName(String tag) {
        // Unlike getTagNameOrDefault, the fallback here is the localized no_tag string, used for a
        // null tag or for a key with no entry.
        final String defaultName = ViewUtils.getString(R.string.no_tag);
        String name;
        if (tag == null) {
            name = defaultName;
        } else {
            name = tagNames.get(tag);
            if (name == null) {
                name = defaultName;
            }
        }
        return name;
    }

    public Tag addTag(String name) {
        name = sanitizeName(name);
        if (name == null) {
            return null;
        }
        Tag tag = new Tag(name);
        // Inserted at index 0 to keep newest-first order; only the new entry is appended to the
        // file, not the whole list.
        tags.add(0, tag);
        tagNames.put(tag.key, name);
        TaskHandler.sendObject(this, 1, tag.toString());
        notifyListeners();
        return tag;
    }

    //替换名称中的分隔符
    public final String sanitizeName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // The file separators cannot appear in a name: ,, becomes _ and >> becomes :, so a,,b>>c
        // is stored as a_b:c. Empty or null names return null, and addTag then adds nothing.
        return name.replaceAll(",,", "_").replaceAll(">>", ":");
    }

    //普通获取TaG
    public String getTagNameOrDefault(String tag, String defaultName) {
        if (tag == null) {
            return defaultName;
        }
        String name = tagNames.get(tag);
        if (name == null) {
            name = defaultName;
        }
        return name;
    }

    public int indexOfTag(String tag) {
        if (tag == null) {
            return -1;
        }
        for (int i = 0; i < tags.size(); i++) {
            if (tag.equals(tags.get(i).key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onMessage(int what, int arg1, int arg2, Object obj) {
        switch (what) {
            case 0:
                File file = getTagsFile();
                if (file == null) {
                    return;
                }

                String tagStr = ViewUtils.readText(file);
                if (!TextUtils.isEmpty(tagStr)) {
                    String[] allTags = tagStr.split(",,");
                    String[] arr;
                    Tag tag;
                    // The file is read from its last entry back to its first, so the appended list
                    // ends up newest first; entries that do not split into exactly a key and a
                    // name are skipped.
                    for (int i = allTags.length - 1; i > -1; i--) {
                        // format key>>name
                        arr = allTags[i].split(">>");
                        if (arr.length == 2) {
                            tag = new Tag(arr[0], arr[1]);
                            tags.add(tag);
                            tagNames.put(arr[0], tag.name);
                        }
                    }
                }
                // Pages opened before the load finished show the tags now.
                notifyListeners();
                break;
            case 1:
                String entry = (String) obj;
                // The first tag in the file is written without a leading separator. The file, not
                // the list, tells: a tag added meanwhile is already in the list.
                if (getTagsFile().length() > 0) {
                    entry = ",," + entry;
                }
                ViewUtils.writeText(entry, getTagsFile(), true);
                break;
            case 2:
                StringBuilder sb = new StringBuilder();
                for (Tag t : tags) {
                    // Inserting at 0 restores oldest-first order. The trailing ",," is then cut.
                    // With no tags the file is emptied.
                    sb.insert(0, t.toString() + ",,");
                }
                int len = sb.length();
                ViewUtils.writeText(len > 2 ? sb.delete(len - 2, len).toString() : "", getTagsFile(),
                        false);
                break;
        }

    }

    public ArrayList<TagListener> listeners = new ArrayList<>();

    public interface TagListener {
        void onTagCountChanged(int count);
    }

    public static class Tag {
        public String key;
        public String name;

        public Tag(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public Tag(String name) {
            // A new tag's key is its creation time in milliseconds, as a decimal string.
            this.key = "" + System.currentTimeMillis();
            this.name = name;
        }

        @Override
        public String toString() {
            return key + ">>" + name;
        }
    }

    public final void notifyListeners() {
        // Posted to the TaskHandler handler, so listeners are called there and receive the tag
        // count as it is when the post runs, not when it was made.
        TaskHandler.getHandler().post(() -> {
            for (int i = 0; i < listeners.size(); i++) {
                TagListener listener = listeners.get(i);
                if (listener != null) {
                    listener.onTagCountChanged(tags.size());
                }
            }
        });
    }
}
