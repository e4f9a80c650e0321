/*
 * Saves the cropped capture as a full-quality PNG in the shared Pictures collection through
 * MediaStore, hands the outcome to activity.status, and afterwards recycles both bitmaps and asks
 * the page to end capture.
 */
package cn.fenveria.wzrysim

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore

/** Stores the cropped screenshot as a PNG in Pictures, then lets the page leave its capture mode. */
internal fun saveCapture(activity: MainActivity, cropped: Bitmap, full: Bitmap) {
    try {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "wzrysim_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        // A refused insert becomes an exception, so the catch reports it like a failed write.
        val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("无法写入相册")
        activity.contentResolver.openOutputStream(uri)!!.use { cropped.compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.status("截图已保存到相册")
    } catch (e: Exception) {
        activity.status("截图保存失败：${activity.explain(e)}")
    } finally {
        // Runs after success and failure alike.
        cropped.recycle(); full.recycle()
        activity.js("window.captureFinish()")
    }
}
