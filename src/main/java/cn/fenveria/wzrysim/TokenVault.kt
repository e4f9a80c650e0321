/*
 * Keeps the device token that the backend issued at bind time in the app's private storage.
 */
package cn.fenveria.wzrysim

import android.content.Context

class TokenVault(context: Context) {
    private val prefs = context.getSharedPreferences("device_vault", Context.MODE_PRIVATE)

    /** Yields null while the device is not bound. */
    fun get(): String? = prefs.getString("token", null)

    fun save(token: String) = prefs.edit().putString("token", token).apply()

    fun clear() = prefs.edit().remove("token").apply()
}
