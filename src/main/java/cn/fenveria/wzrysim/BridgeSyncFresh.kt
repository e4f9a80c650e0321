/*
 * Bridge entry point that runs synchronization with its flag set to true.
 */
package cn.fenveria.wzrysim

internal suspend fun bridgeSyncFresh(activity: MainActivity) {
    activity.synchronize(true)
}
