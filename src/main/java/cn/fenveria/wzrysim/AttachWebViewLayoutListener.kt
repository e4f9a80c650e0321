/*
 * Waits for the WebView's first layout with a positive width and height, then loads the bundled
 * page and starts the page-ready watchdog.
 */
package cn.fenveria.wzrysim

import android.view.ViewTreeObserver
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class AttachWebViewLayoutListener(
    private val view: WebView,
    private val activity: MainActivity,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (view.width <= 0 || view.height <= 0) return
        // The listener is removed before the page loads, so later layout passes cannot load the
        // page again.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        view.loadUrl("https://appassets.androidplatform.net/assets/web/index.html")
        activity.loadWatchdog = activity.lifecycleScope.launch {
            checkPageReady(activity)
        }
    }
}
