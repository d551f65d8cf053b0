/*
 * Keeps the in-memory list of recordings in step with the Room audio table. Each edit changes
 * allRecords and visibleRecords at once and tells the AudioListener which rows changed. Each
 * database write is handed to TaskHandler as a numbered message that comes back into onMessage. A
 * getInstance call made once storage permission is granted and the database is available queues
 * the load, and the result is swapped in when message 10 arrives.
 */
package app.recorder.core;

import android.Manifest;

import app.util.ViewUtils;

import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.dao.AudioDao;
import com.solvavan.superrecorder.dao.data.Audio;
import com.solvavan.superrecorder.helper.MyDatabase;

import app.audio.file.AudioFileEntry;
import app.common.task.TaskHandler;
import app.audio.file.Marker;
import app.recognizer.SpeechSegment;
import app.recorder.support.AudioUtils;
import app.recorder.support.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Singleton holding allRecords and visibleRecords, which is the subset matching tagFilter; a null
 * tagFilter means every record is visible. onMessage() handles numbered operations: 0 loads, 1 inserts, 3
 * updates, 4 deletes one, 5 deletes by ids, 6–9 forward to the listener, and 10 publishes the
 * loaded list.
 */
public class RecordManager implements TaskHandler.Callback {
    /**
     * Cleared only after a load has been queued, so each getInstance call retries initLoad until
     * permission and database are ready.
     */
    public volatile boolean needsInit = true;
    public AudioListener listener;
    /**
     * Codes as compareRecords reads them: 0 name, 1 creation time, 2 length, and any other value
     * marker count.
     */
    public int sortOrder = 1;
    // Recordings added since the list page was last opened: the badge on the record screen.
    public int newCount;


    public interface ListChangeListener {
        void onListChanged();
    }

    public interface SelectionListener {
        void onSelectionCount(int count);
    }

    /**
     * Holds every loaded or added record, newest added first; visibleRecords holds the same entry
     * objects, so removing from one list and then the other works on the same entry.
     */
    public ArrayList<AudioFileEntry> allRecords;
    public ArrayList<AudioFileEntry> visibleRecords;
    /**
     * May be null; getSearchResults then returns a fresh empty list. Deletes and edits call
     * listChangeListener only while this list is non-empty.
     */
    public ArrayList<AudioFileEntry> searchResults;
    public String tagFilter;
    public ArrayList<AudioFileEntry> editSelection;
    public AudioDao audioDao;
    public SelectionListener selectionListener;
    public ListChangeListener listChangeListener;
    public static volatile RecordManager instance;
    /**
     * Staging list that message 0 fills and message 10 moves into allRecords before setting it to
     * null.
     */
    public ArrayList<AudioFileEntry> loaded;

    public RecordManager() {
        allRecords = new ArrayList<>();
        visibleRecords = new ArrayList<>();
        editSelection = new ArrayList<>();
    }

    /**
     * Creation is double-checked under the class lock. Every call runs initLoad, not only the
     * first, and initLoad returns at once once a load has been queued.
     */
    public static RecordManager getInstance() {
        if (instance == null) {
            synchronized (RecordManager.class) {
                if (instance == null) {
                    instance = new RecordManager();
                }
            }
        }
        instance.initLoad();
        return instance;
    }

    public interface AudioListener {
        void onDataChanged();
        void onItemRangeChanged(int start, int count);
        void onItemRangeRemoved(int start, int count);
        void onItemRangeInserted(int start, int count);
    }

    public int getCount() {
        return visibleRecords.size();
    }

    public int indexOfRecord(AudioFileEntry record) {
        return visibleRecords.indexOf(record);
    }

    /**
     * Passing the current non-null tag again does nothing, but null is reapplied each time, which
     * rebuilds visibleRecords and fires onDataChanged. A record matches only when the tag equals
     * getTags exactly.
     */
    public void setTagFilter(String tag) {
        if (this.tagFilter != null && this.tagFilter.equals(tag)) return;
        this.tagFilter = tag;
        ArrayList<AudioFileEntry> newFiltered;
        
        if (tag == null) {
            // "全部" 标签：显示所有记录
            newFiltered = allRecords;
        } else {
            // 其他标签：根据 tags 字段过滤
            newFiltered = new ArrayList<>();
            for (AudioFileEntry r : allRecords) {
                if (tag.equals(r.getTags())) {
                    newFiltered.add(r);
                }
            }
        }
        
        // 更新 visibleRecords
        visibleRecords.clear();
        visibleRecords.addAll(newFiltered);
        notifyDataChanged();
    }

    public String getTagDisplayName() {
        return TagManager.getInstance().getTagName(tagFilter);
    }

    /**
     * Markers with a negative position and segments with a negative start are dropped, and null
     * lists become empty ones. The record is added with 0 as fallback duration, the current time
     * as creation time and source 1.
     */
    public void addRecording(String fullPath, ArrayList<Marker> marks, int mark, ArrayList<SpeechSegment> mTexts) {
        ArrayList<Marker> m = new ArrayList<>();
        if (marks != null) {
            for (Marker item : marks) {
                if (item.position >= 0) {
                    m.add(item);
                }
            }
        }
        ArrayList<SpeechSegment> t = new ArrayList<>();
        if (mTexts != null) {
            for (SpeechSegment item : mTexts) {
                if (item.start >= 0) {
                    t.add(item);
                }
            }
        }
        addRecord(fullPath, 0, System.currentTimeMillis(), m, t, 1, mark);
    }

    /**
     * An empty list returns at once. Null paths are skipped, each entry's insert is queued as
     * message 1, and the batch goes to the top of allRecords in path order. Rows are inserted into
     * visibleRecords, with the listener told, only when no tag filter is set.
     */
    public void addFiles(ArrayList<String> paths) {
        if (paths.size() == 0) return;
        ArrayList<AudioFileEntry> items = new ArrayList<>();
        for (String path : paths) {
            if (path == null) continue;
            long duration = ViewUtils.getMediaDuration(path);
            AudioFileEntry entry = new AudioFileEntry(path, duration, 2, System.currentTimeMillis(), null, null, 0);
            TaskHandler.sendObject(this, 1, entry.audio);
            items.add(entry);
        }
        allRecords.addAll(0, items);
        if (tagFilter == null) { // "全部" 标签时才添加到可见列表
            visibleRecords.addAll(0, items);
            int count = items.size();
            if (listener != null) {
                listener.onItemRangeInserted(0, count);
            }
        }
    }

    public final void addRecord(String fullPath, long duration, long createTime, ArrayList<Marker> marks, ArrayList<SpeechSegment> texts, int src, int mark) {
        long length = ViewUtils.getMediaDuration(fullPath);
        // The duration read from the file wins, and the given duration is used only when that read
        // returns 0.
        AudioFileEntry entry = new AudioFileEntry(fullPath, length == 0L ? duration : length, src, createTime, marks, texts, mark);
        allRecords.add(0, entry);
        boolean visible = tagFilter == null || tagFilter.equals(entry.getTags());
        if (visible) { // 无标签过滤或标签匹配时才添加到可见列表
            visibleRecords.add(0, entry);
        }
        // Until message 1 runs and setId is called, entry.audio does not carry its new row id.
        TaskHandler.sendObject(this, 1, entry.audio);

        if (visible && listener != null) {
            listener.onItemRangeInserted(0, 1);
        }
    }

    /**
     * Out-of-range positions, including -1, return null rather than throwing; getVisibleRecord
     * behaves the same.
     */
    public AudioFileEntry getRecord(int position) {
        return position >= 0 && position < getCount() ? visibleRecords.get(position) : null;
    }

    public AudioFileEntry getVisibleRecord(int position) {
        return position >= 0 && position < getCount() ? visibleRecords.get(position) : null;
    }

    public ArrayList<AudioFileEntry> getSearchResults() {
        return searchResults == null ? new ArrayList<>() : searchResults;
    }

    public void notifyItemChanged(int position) {
        // -1 is what indexOf returns for a missing record, so a missing record sends no
        // notification.
        if (position == -1) return;
        if (listener != null) {
            listener.onItemRangeChanged(position, 1);
        }
    }

    public void notifyDataChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    /**
     * Adds or removes the entry at position, then reports the new selection size. An invalid
     * position changes nothing and reports nothing.
     */
    public void toggleSelection(int position) {
        AudioFileEntry entry = getRecord(position);
        if (entry != null) {
            if (editSelection.contains(entry)) {
                editSelection.remove(entry);
            } else {
                editSelection.add(entry);
            }
            if (selectionListener != null) {
                selectionListener.onSelectionCount(editSelection.size());
            }
        }
    }

    public void updateRecord(AudioFileEntry entry) {
        // Only queues the row update. Neither list changes, so callers notify listeners
        // themselves.
        TaskHandler.sendObject(this, 3, entry.audio);
    }

    /**
     * For each record this drops the cached waveform and its file, deletes the record, and removes
     * it from both lists whatever delete returned. The rows are deleted by id in one message 5,
     * and listeners get a single onDataChanged.
     */
    public void deleteRecords(ArrayList<AudioFileEntry> records) {
        if (records.size() == 0) return;
        long[] ids = new long[records.size()];
        for (int i = 0; i < records.size(); i++) {
            AudioFileEntry record = records.get(i);
            ids[i] = record.audio.getId();
            AudioUtils audioUtils = AudioUtils.getInstance();
            String path = record.getPath();
            audioUtils.waveforms.remove(path);
            ViewUtils.delete(audioUtils.getWaveformFile(path));
            record.delete();
            visibleRecords.remove(record);
            allRecords.remove(record);
        }
        TaskHandler.sendObject(this, 5, ids);
        notifyDataChanged();
    }

    /**
     * Returns false for an out-of-range position or a failed delete. On success it removes the
     * entry from both lists, queues message 4, drops the waveform cache and file, and reports the
     * removed row. Search results are refreshed only if the entry was among them.
     */
    public boolean deleteRecord(int position) {
        if (position >= 0 && position < getCount()) {
            AudioFileEntry entry = visibleRecords.get(position);
            // A record whose file could not be deleted stays in the list.
            if (entry.delete()) {
                visibleRecords.remove(position);
                allRecords.remove(entry);
                TaskHandler.sendObject(this, 4, entry.audio);
                AudioUtils audioUtils = AudioUtils.getInstance();
                String path = entry.getPath();
                audioUtils.waveforms.remove(path);
                ViewUtils.delete(audioUtils.getWaveformFile(path));
                if (position != -1 && listener != null) {
                    listener.onItemRangeRemoved(position, 1);
                }
                if (searchResults != null && searchResults.size() > 0 && searchResults.remove(entry)) {
                    if (listChangeListener != null) {
                        listChangeListener.onListChanged();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Every order is descending, and nulls sort last. With order 2 and lengths 5000 and 3000,
     * Long.compare(3000, 5000) gives -1, so the longer record comes first. Names compare by
     * String.compareTo, which is case-sensitive.
     */
    public static int compareRecords(int sortOrder, AudioFileEntry r1, AudioFileEntry r2) {
        if (r1 == null && r2 == null) return 0;
        if (r1 == null) return 1;
        if (r2 == null) return -1;
        switch (sortOrder) {
            case 0: // 按名称
                return r2.getName().compareTo(r1.getName());
            case 1: // 按创建时间
                return Long.compare(r2.audio.getCreateTime(), r1.audio.getCreateTime());
            case 2: // 按长度
                return Long.compare(r2.getLength(), r1.getLength());
            default:
                // 其他：按标记数量降序
                return Integer.compare(r2.marks.size(), r1.marks.size());
        }
    }

    /**
     * Returns false for an invalid position, a null name, an existing target file or a failed
     * rename, and true when nothing changes. Null tags count as equal to null tags.
     */
    public boolean editRecord(int position, String newFileName, String newTags) {
        AudioFileEntry record = getRecord(position);
        if (record == null || newFileName == null) {
            return false;
        }

        boolean sameName = newFileName.equals(record.getName());
        boolean sameTags = newTags == null && record.getTags() == null || (newTags != null && newTags.equals(record.getTags()));
        if (sameName && sameTags) return true;

        // The new name keeps the suffix that getFileType gives for the old file name. This returns false
        // if the target exists or the rename fails.
        if (!sameName) {
            File file = new File(record.getPath());
            String suffix = ViewUtils.getFileType(file.getName());
            File newFile = new File(file.getParentFile(), newFileName + suffix);
            if (newFile.exists()) {
                return false;
            }
            if (!file.renameTo(newFile)) {
                return false;
            }
            String newPath = newFile.getAbsolutePath();
            record.audio.setPath(newPath);
            record.name = null;
            // The side files are named after the audio file, so they move with it.
            File marks = ViewUtils.getMarkerFile(newFile);
            // A side file that is absent or fails to move leaves its stored path as it was.
            if (ViewUtils.getMarkerFile(file).renameTo(marks)) {
                record.audio.setInfo(marks.getAbsolutePath());
            }
            File text = ViewUtils.getTextFile(newFile);
            if (ViewUtils.getTextFile(file).renameTo(text)) {
                record.audio.setTextPath(text.getAbsolutePath());
            }

            AudioUtils audioUtils = AudioUtils.getInstance();
            String path = file.getPath();
            // The cached waveform and its file move to the new path key, so the rename does not
            // force a rebuild.
            AudioUtils.Waveform waveform = audioUtils.waveforms.remove(path);
            if (waveform != null) {
                audioUtils.waveforms.put(newPath, waveform);
            }
            File old = audioUtils.getWaveformFile(path);
            if (old.exists()) {
                old.renameTo(audioUtils.getWaveformFile(newPath));
            }
        }
        // Set after the rename, so a failed rename leaves the tag as it was.
        if (!sameTags) {
            record.audio.setTags(newTags);
            // 如果当前有标签过滤，需要从可见列表中移除
            if (tagFilter != null && !tagFilter.equals(newTags)) {
                visibleRecords.remove(record);
            }
        }

        // A record still at position is redrawn. Otherwise the filter dropped it: with filter
        // "work" and new tags "home", indexOf gives -1 and onItemRangeRemoved(position, 1) fires.
        if (indexOfRecord(record) == position) {
            notifyItemChanged(position);
        } else if (listener != null) {
            listener.onItemRangeRemoved(position, 1);
        }
        // One update message writes the whole row, covering path, info, text path and tags.
        TaskHandler.sendObject(this, 3, record.audio);

        if (searchResults != null && searchResults.size() > 0) {
            if (listChangeListener != null) {
                listChangeListener.onListChanged();
            }
        }
        return true;
    }

    @Override
    public void onMessage(int type, int position, int count, Object obj) {
        // Write messages 1, 3, 4 and 5 do nothing while audioDao is null, and it is first set when
        // message 0 runs.
        switch (type) {
            case 0: {
                if (loaded == null) {
                    loaded = new ArrayList<>();
                } else {
                    loaded.clear();
                }
                audioDao = MyDatabase.getInstance(App.instance).audioDao();
                List<Audio> list = audioDao.getAll();
                for (Audio audio : list) {
                    loaded.add(new AudioFileEntry(audio));
                }
                // The swap into allRecords is left to message 10 instead of being done here.
                TaskHandler.post(this, 10, null);
                break;
            }
            case 1: {
                if (audioDao == null) return;
                if (obj instanceof Audio) {
                    Audio audio = (Audio) obj;
                    long id = audioDao.insert(audio);
                    // Storing the new id on the shared Audio lets later update and delete messages
                    // target this row.
                    audio.setId(id);
                }
                break;
            }
            case 3: {
                if (audioDao != null && obj instanceof Audio) {
                    audioDao.update((Audio) obj);
                }
                break;
            }
            case 4: {
                if (audioDao != null && obj instanceof Audio) {
                    audioDao.delete((Audio) obj);
                }
                break;
            }
            case 5: {
                if (audioDao == null) return;
                // obj must be a long[], as deleteRecords sends it.
                long[] ids = (long[]) obj;
                audioDao.delete(ids);
                break;
            }
            case 6: {
                if (listener != null) {
                    listener.onItemRangeRemoved(position, count);
                }
                break;
            }
            case 7: {
                if (listener != null) {
                    listener.onItemRangeChanged(position, count);
                }
                break;
            }
            case 8: {
                if (listener != null) {
                    listener.onItemRangeInserted(position, count);
                }
                break;
            }
            case 9: {
                if (listener != null) {
                    listener.onDataChanged();
                }
                break;
            }
            case 10: {
                if (loaded == null) return;
                // Swapped under the class lock. visibleRecords is rebuilt with tagFilter applied.
                synchronized (RecordManager.class) {
                    allRecords.clear();
                    allRecords.addAll(loaded);
                    // 初始化 visibleRecords
                    visibleRecords.clear();
                    for (AudioFileEntry r : allRecords) {
                        if (tagFilter == null || tagFilter.equals(r.getTags())) {
                            visibleRecords.add(r);
                        }
                    }
                }
                // Nulling loaded makes a repeated message 10 return early, and the next message 0
                // creates a fresh list.
                loaded = null;
                if (listener != null) {
                    listener.onDataChanged();
                }
                break;
            }
        }
    }

    /**
     * needsInit is checked twice under the class lock. Without both storage permissions or a ready
     * database nothing is queued and needsInit stays true.
     */
    public final void initLoad() {
        if (!needsInit) return;
        synchronized (RecordManager.class) {
            if (!needsInit) return;
            boolean loadFinished = false;
            boolean perm = PermissionHelper.hasAllPermissions(App.instance, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
            if (perm && MyDatabase.isAvailable()) {
                loadFinished = true;
                TaskHandler.sendEmpty(this, 0);
            }
            if (loadFinished) {
                needsInit = false;
            }
        }
    }
}
