/*
 * Room database whose sole entity is SceneCache, reached through the CacheDao that dao() returns.
 */
package cn.fenveria.wzrysim

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room 数据库
 */
@Database(
    entities = [SceneCache::class],
    version = 1,
    exportSchema = false
)
abstract class CacheDatabase : RoomDatabase() {
    abstract fun dao(): CacheDao
}
