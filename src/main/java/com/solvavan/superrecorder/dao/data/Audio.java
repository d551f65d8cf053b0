/*
 * Room entity for one audio row, stored in a table named after the class. Room reads and writes it
 * through the getters and setters, so each persisted field needs both.
 */
package com.solvavan.superrecorder.dao.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Audio {
    /**
     * An id of 0 marks an unsaved row. On insert, the DAO's `nullif` turns that 0 into NULL so a
     * new key is assigned.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    /**
     * Nullable string columns such as this one are stored as NULL when unset.
     */
    public String path;
    public long duration;
    public int fromFlag;
    public String info;
    public int infoVersion;
    public String tags; //数据库保存的tag数据
    public long createTime;
    /**
     * Holds a path string separate from `path` and is persisted in the `textPath` column.
     */
    public String textPath;

    public long getCreateTime() {
        return createTime;
    }

    public long getDuration() {
        return duration;
    }

    public int getFromFlag() {
        return fromFlag;
    }

    public long getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getPath() {
        return path;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFromFlag(int fromFlag) {
        this.fromFlag = fromFlag;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTextPath() {
        return textPath;
    }

    public void setTextPath(String textPath) {
        this.textPath = textPath;
    }

    public int getInfoVersion() {
        return infoVersion;
    }

    public void setInfoVersion(int infoVersion) {
        this.infoVersion = infoVersion;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
