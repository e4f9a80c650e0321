/*
 * Room access to scene_cache: clear deletes every row, and put inserts a row or overwrites it on
 * conflict.
 */
package cn.fenveria.wzrysim

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * 缓存 DAO
 */
@Dao
interface CacheDao {

    @Query("DELETE FROM scene_cache")
    fun clear()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(cache: SceneCache)

    /**
     * Yields null when the table is empty.
     */
    @Query("SELECT * FROM scene_cache")
    fun get(): SceneCache?

}
