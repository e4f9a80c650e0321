/*
 * The one row of scene_cache: the last synced template (json), its etag, name and revision, when it was
 * stored, and the asset map (upload path -> file in files/media_cache) as JSON.
 */
package cn.fenveria.wzrysim

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "scene_cache")
data class SceneCache(
    @PrimaryKey val id: Int = 0,
    val json: String,
    val etag: String,
    val name: String,
    val revision: String,
    val updatedAt: Long,
    val assetMap: String,
)
