/*
 * Serves the page and the cached media through the WebViewAssetLoader, and when the renderer goes away
 * drops the dead WebView and shows the native diagnostic box, whose buttons build a new one.
 */
package cn.fenveria.wzrysim

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

internal class WebClient(
    private val loader: WebViewAssetLoader,
    private val activity: MainActivity,
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        loader.shouldInterceptRequest(request.url)

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
        activity.webDestroyed = true
        activity.root.removeView(view)
        view.destroy()
        activity.showNativeIssue("页面渲染进程已退出。请重新加载，或恢复内置界面、使用兼容渲染。")
        return true
    }
}
