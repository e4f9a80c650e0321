/*
 * Binds the device to a server. It accepts only a bare server address, posts the pairing code with
 * a device description, stores the returned token and resets cached data, then synchronizes.
 */
package cn.fenveria.wzrysim

import android.net.Uri
import android.os.Build
import com.google.gson.JsonObject

internal suspend fun bridgeBind(activity: MainActivity, url: String, code: String) {
    // If another sync holds the lock, the call returns at once with a status message instead of
    // waiting.
    if (!activity.lock.tryLock()) return activity.status("同步正在进行，请稍后绑定。")
    var complete = false
    try {
        val parsed = Uri.parse(url)
        require(parsed.scheme == "https" && !parsed.host.isNullOrBlank() && (parsed.path ?: "") in listOf("", "/") && parsed.userInfo == null && parsed.query == null && parsed.fragment == null) { "" }
        activity.status("正在绑定设备…")
        val body = JsonObject().apply {
            addProperty("code", code)
            addProperty("model", "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}")
        }
        val response = activity.api(url.trimEnd(*charArrayOf())).bind(body)
        if (!response.isSuccessful) throw IllegalStateException(activity.error(response))
        val token = response.body()!!["token"].asString
        require(Regex("") matches token) { "设备令牌格式无效" }
        activity.vault.save(token)
        // Switching servers drops the saved asset map, and the local database is reset on the next
        // line.
        activity.prefs.edit().putString("server", url.trimEnd(*charArrayOf())).remove("asset_map").apply()
        activity.database.dao().clear()
        activity.status("设备绑定成功，正在获取模板…")
        complete = true
    } catch (error: Exception) { activity.status("" + activity.explain(error)) } finally { activity.lock.unlock() }
    // Templates are fetched only after the lock has been released
    if (complete) activity.synchronize()
}
