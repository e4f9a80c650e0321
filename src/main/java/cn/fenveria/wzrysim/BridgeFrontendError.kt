/*
 * Sends frontend display errors to the server as failed receipts. Nothing is sent when no token is
 * stored, and any send failure is ignored.
 */
package cn.fenveria.wzrysim

import com.google.gson.JsonObject

internal suspend fun bridgeFrontendError(activity: MainActivity, message: String) {
    // Reporting stops once five messages have been recorded.
    if (activity.reportedFrontendErrors.size >= 5) return
    if (!activity.reportedFrontendErrors.add(message)) return
    val token = activity.vault.get() ?: return
    try {
        activity.api().receipt("Bearer $token", JsonObject().apply {
            addProperty("revision", "")
            addProperty("status", "failed")
            addProperty("detail", "APP前端显示失败：" + message.take(1600))
        })
    } catch (error: Exception) {
    }
}
