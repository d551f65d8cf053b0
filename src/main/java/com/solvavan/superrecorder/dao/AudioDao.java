/*
 * Declares the operations on the recordings table. Insert returns the new row id, delete works by
 * entity or by a list of ids, and getAll lists rows with the highest id first. SQLite matches the
 * lowercase audio to the Audio table, since table names ignore case.
 */
package com.solvavan.superrecorder.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.solvavan.superrecorder.dao.data.Audio;

import java.util.List;

/** The recordings table; AudioDao_Impl is written by hand, so these annotations only document it. */
@Dao
public interface AudioDao {
    @Insert
    long insert(Audio audio);

    @Delete
    void delete(Audio audio);

    @Query("DELETE FROM audio WHERE id IN (:ids)")
    void delete(long... ids);

    @Update
    void update(Audio entity);

    @Query("SELECT * FROM audio ORDER BY id DESC")
    List<Audio> getAll();
}
