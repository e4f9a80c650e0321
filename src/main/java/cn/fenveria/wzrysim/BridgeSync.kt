/*
 * Bridge entry point that runs the activity's normal synchronization.
 */
package cn.fenveria.wzrysim

internal suspend fun bridgeSync(activity: MainActivity) {
    activity.synchronize()
}
