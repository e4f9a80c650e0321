/*
 * Room database whose sole entity is SceneCache, reached through the CacheDao that dao() returns.
 */
package cn.fenveria.wzrysim

import android.content.Context
import android.provider.Settings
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

    companion object {
        /** This device's identifier (ANDROID_ID), which bind sends hashed. */
        fun device(context: Context): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }
}
