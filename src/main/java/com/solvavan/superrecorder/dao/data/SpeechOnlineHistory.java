/*
 * Room entity stored in the table `soh`, whose name the DAO's hand-written SQL repeats. It holds
 * five string ids plus a numeric `status`, `start` and `duration`. The constructor takes
 * everything except `id`, which is 0 until set through `setId`.
 */
package com.solvavan.superrecorder.dao.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Changing `tableName` also requires changing the fixed `soh` strings in the DAO's delete and
 * select SQL.
 */
@Entity(tableName = "soh")
public class SpeechOnlineHistory {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String open_id;
    public String order_id;
    public String device_id;
    public String consume_id;
    public String pack_id;

    public int status;
    public long start;
    public long duration;

    /**
     * Also used by the DAO when reading rows, so the parameter order must match the column values
     * it passes.
     */
    public SpeechOnlineHistory(String open_id, String order_id, String device_id, String consume_id, String pack_id, int status, long start, long duration) {
        this.open_id = open_id;
        this.order_id = order_id;
        this.device_id = device_id;
        this.consume_id = consume_id;
        this.pack_id = pack_id;
        this.status = status;
        this.start = start;
        this.duration = duration;
    }

    public String getConsume_id() {
        return consume_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public long getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public String getOpen_id() {
        return open_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getPack_id() {
        return pack_id;
    }

    public long getStart() {
        return start;
    }

    public int getStatus() {
        return status;
    }

    public void setConsume_id(String consume_id) {
        this.consume_id = consume_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setId(long id) {
        // The DAO calls this after construction to attach the stored key, since the constructor
        // cannot take it.
        this.id = id;
    }

    public void setOpen_id(String open_id) {
        this.open_id = open_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setPack_id(String pack_id) {
        this.pack_id = pack_id;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
