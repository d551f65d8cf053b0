/*
 * Wraps an Audio record together with its markers and transcript segments. Built from an existing
 * record, it loads both; built fresh, it writes them to side files at once. The info field holds
 * either comma-separated marker positions (info version 1) or a marker file path (version 2), and
 * the constructor reads whichever applies. saveInfoFile and saveTextFile store the side-file paths
 * on the Audio first, then write on background threads, deleting a file whose write throws.
 */
package app.audio.file;

import android.text.TextUtils;

import app.util.ViewUtils;

import com.liuyun.record.R;
import com.solvavan.superrecorder.dao.data.Audio;

import app.recognizer.SpeechSegment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AudioFileEntry {
    public Audio audio;
    public String name;
    public long cachedLength;
    public ArrayList<Marker> marks;
    /**
     * Numbers new markers and is kept apart from marks.size(); saveInfoFile resets it only when
     * the list is empty.
     */
    public int markCount;
    public ArrayList<SpeechSegment> textLines;

    public boolean delete() {
        File file = new File(getPath());
        // A file that is already gone counts as deleted, so the side files are still removed; if
        // the audio file exists but cannot be deleted, nothing else is touched and false is
        // returned.
        if (!file.exists() || file.delete()) {
            String info = audio.getInfo();
            if (!TextUtils.isEmpty(info)) {
                ViewUtils.delete(new File(info));
            }

            String textPath = audio.getTextPath();
            if (!TextUtils.isEmpty(textPath)) {
                ViewUtils.delete(new File(textPath));
            }
            return true;
        } else {
            return false;
        }
    }

    public long getDuration() {
        return audio.getDuration();
    }

    public String getName() {
        // A null result is not cached, so the name is computed again on the next call.
        if (name == null) {
            name = ViewUtils.stripExtension(getPath());
        }
        return name;
    }

    public String getPath() {
        return audio.getPath();
    }

    public long getLength() {
        // Zero is never treated as a cached value, so an empty or missing file is measured again
        // on each call.
        if (cachedLength == 0) {
            cachedLength = new File(getPath()).length();
        }
        return cachedLength;
    }

    public String getTags() {
        return audio.getTags();
    }

    public int nextMarkIndex() {
        // Pre-increments, so with markCount at 0 the first call returns 1 and leaves markCount at
        // 1.
        return ++markCount;
    }

    public void saveInfoFile() {
        if (marks.size() == 0) {
            markCount = 0;
        }
        String pathName = audio.getPath();
        File markFile = ViewUtils.getMarkerFile(new File(pathName));
        if (markFile != null) {
            // The path is stored before the background write starts, so the record points to the
            // file even while it is still being written.
            audio.setInfo(markFile.getAbsolutePath());
            (new ExportThread(this, markFile)).start();
        }

        // Version 2 marks info as a file path; left at version 1, the constructor would split that
        // path as comma-separated positions.
        if (audio.getInfoVersion() == 1) {
            audio.setInfoVersion(2);
        }
    }

    public void saveTextFile() {
        String pathName = audio.getTextPath();
        File textFile;
        if (TextUtils.isEmpty(pathName)) {
            textFile = ViewUtils.getTextFile(new File(audio.getPath()));
        } else {
            textFile = new File(pathName);
        }

        if (textFile != null) {
            audio.setTextPath(textFile.getAbsolutePath());
            new Thread() {
                @Override
                public void run() {
                    try {
                        ViewUtils.saveSegments(AudioFileEntry.this.textLines, textFile, false);
                    } catch (Exception e) {
                        ViewUtils.delete(textFile);
                    }

                }
            }.start();
        }
    }

    public AudioFileEntry(Audio audio) {
        this.audio = audio;
        String markPathName = audio.getInfo();
        this.marks = new ArrayList<>();
        if (markPathName != null) {
            if (audio.getInfoVersion() == 1) {
                // Version 1 keeps positions inline, e.g. info "1200,5400" gives markers at 1200
                // and 5400 labelled with the title string plus 1 and plus 2, and markCount 2. A
                // bad number stops parsing: markers already read stay and markCount stays 0.
                String[] marks = markPathName.split(",");
                try {
                    for (String mark : marks) {
                        this.marks.add(new Marker(Long.parseLong(mark),
                                ViewUtils.getString(R.string.title) + (this.marks.size() + 1)));
                    }
                    markCount = this.marks.size();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    int[] m = new int[2];
                    // readMarkers fills m, and m[1] becomes the mark counter; on an IOException no
                    // markers are added and markCount stays 0.
                    marks.addAll(ViewUtils.readMarkers(new File(markPathName), m));
                    markCount = m[1];
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        textLines = new ArrayList<>();
        textLines.addAll(ViewUtils.readSegments(audio.getTextPath()));
    }

    public AudioFileEntry(String path, long duration, int fromFlag, long createTime,
                          ArrayList<Marker> marks, ArrayList<SpeechSegment> textLines, int markIndex) {
        this.audio = new Audio();
        this.audio.setPath(path);
        this.audio.setDuration(duration);
        this.audio.setFromFlag(fromFlag);
        this.audio.setCreateTime(createTime);
        this.marks = new ArrayList<>();
        if (marks != null) {
            this.marks.addAll(marks);
        }
        this.textLines = new ArrayList<>();
        if (textLines != null) {
            this.textLines.addAll(textLines);
        }
        // Set before saveInfoFile so its version-1 upgrade does not apply and info is later read
        // as a marker file path.
        this.audio.setInfoVersion(2);
        this.markCount = markIndex;
        saveInfoFile();
        saveTextFile();
    }
}
