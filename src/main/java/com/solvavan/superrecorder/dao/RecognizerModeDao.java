/*
 * Declares the operations on the local model table. Insert returns the new row id, update finds
 * the row by id, and getAll returns every row in ascending id order.
 */
package com.solvavan.superrecorder.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.solvavan.superrecorder.dao.data.RecognizerMode;

import java.util.List;

/** The local models; RecognizerModeDao_Impl is written by hand, so these annotations only document it. */
@Dao
public interface RecognizerModeDao {
    @Insert
    long insert(RecognizerMode mode);

    @Update
    void update(RecognizerMode mode);

    @Query("SELECT * FROM RecognizerMode ORDER BY id")
    List<RecognizerMode> getAll();
}
