package com.solvavan.superrecorder.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.solvavan.superrecorder.dao.data.SpeechOnlineHistory;

import java.util.List;

/** Online transcription history; SpeechOnlineHistoryDao_Impl is written by hand, so these annotations only document it. */
@Dao
public interface SpeechOnlineHistoryDao {
    @Insert
    long insert(SpeechOnlineHistory hd);

    @Delete
    void delete(SpeechOnlineHistory hd);

    @Query("DELETE FROM soh WHERE id IN (:ids)")
    void delete(long... ids);

    @Query("SELECT * FROM soh ORDER BY id DESC")
    List<SpeechOnlineHistory> getAll();
}
