/*
 * Waits eight seconds, then shows a native issue if the page is not yet ready.
 */
package cn.fenveria.wzrysim

import kotlinx.coroutines.delay

internal suspend fun checkPageReady(activity: MainActivity) {
    delay(8_000)
    if (!activity.pageReady) {
        activity.showNativeIssue("页面在8秒内未完成显示。请重新加载，或恢复内置界面。\n${activity.frontendReport}")
    }
}
