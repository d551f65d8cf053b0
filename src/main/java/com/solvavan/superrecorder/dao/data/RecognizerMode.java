/*
 * Room entity that also acts as an offline `SpeechSource`. The language it reports comes from
 * `modeId`. `currentSize` is held only in memory: `@Ignore` keeps it out of the table, so it is 0
 * on every newly built object. It always reports itself as offline and never asks for automatic
 * punctuation.
 */
package com.solvavan.superrecorder.dao.data;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import app.recognizer.SpeechSource;

@Entity
public class RecognizerMode implements SpeechSource {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public int modeId; // 1 Chinese, otherwise English

    public String path;
    public String title;
    public int versionCode;
    public String versionName;
    public long totalSize;
    @Ignore
    public long currentSize;
    public int state;

    /**
     * Takes every stored field except `id`, which stays 0 until set through `setId`, so a newly
     * built object counts as unsaved.
     */
    public RecognizerMode(int modeId, String path, String title, int versionCode, String versionName, long totalSize, int state) {
        this.modeId = modeId;
        this.path = path;
        this.title = title;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.totalSize = totalSize;
        this.state = state;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getId() {
        return id;
    }

    public int getModeId() {
        return modeId;
    }

    public int getState() {
        return state;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean getEnableAutomaticPunctuation() {
        return false;
    }

    @Override
    public String getLanguage() {
        // Only `modeId` 1 maps to "zh". Any other value, such as 0 or 2, falls through to "en".
        return modeId == 1 ? "zh" : "en";
    }

    @Override
    public boolean isOnline() {
        return false;
    }
}
