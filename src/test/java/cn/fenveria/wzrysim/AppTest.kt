/*
 * Drives MainActivity under Robolectric through AppHarness: each test calls the Bridge as the page
 * would, moves the main looper's clock, then reads the recorded scripts, the diagnostic box, the
 * stored modes and window attributes. No script runs in the shadow WebView, so the screenshot test
 * answers both evaluateJavascript callbacks itself.
 */
package cn.fenveria.wzrysim

import android.content.ClipboardManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.WebResourceRequest
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest : AppHarness() {
    /**
     * Only the URL matters here, as WebClient hands just request.url to the asset loader.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Runs main-looper tasks due within the given time, so delayed posts fire without real
     * waiting.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun startLoadsThePageThatTheAssetLoaderServes() {
        assertEquals(PAGE, web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("Native"))
        // Fetching PAGE through the client's own interception shows the asset loader serves it,
        // and that the served page calls Native.frontendReady.
        val page = web.webViewClient.shouldInterceptRequest(activity.web, request(PAGE))!!
        assertTrue(page.data.reader().readText().contains("Native.frontendReady("))
    }

    @Test
    fun diagnosticBoxShowsWhenThePageIsNotReadyWithinEightSeconds() {
        // 7,900 ms stays under the limit and 200 more cross 8,000 ms, so the box appears at that
        // point and not before; a late frontendReady hides it.
        advance(7_900)
        assertNull(boxText())
        advance(200)
        assertTrue(boxText()!!.contains("8秒"))
        bridge.frontendReady("lobby", "")
        assertNull(boxText())
    }

    @Test
    fun frontendReadyInTimeKeepsTheBoxAway() {
        bridge.frontendReady("lobby", "")
        advance(10_000)
        assertNull(boxText())
    }

    @Test
    fun backKeyShowsTheBoxUntilThePageIsReadyThenNavigatesInThePage() {
        // Before frontendReady the back key opens the box; once the scene page is ready, back is
        // handed to the page as a move to the lobby.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(boxText()!!.contains("界面尚未准备好"))
        bridge.frontendReady("scene", "")
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(web.lastEvaluatedJavascript.contains("navigate('lobby')"))
    }

    @Test
    fun boxButtonsSetTheirModeAndBuildANewWebView() {
        bridge.setRenderMode(false)
        bridge.saveView("{\"page\":\"scene\"}")
        // Each label is paired with the state its button must leave; reload changes no mode, so
        // its check is just true.
        for ((label, done) in listOf<Pair<String, () -> Boolean>>(
            "重新加载" to { true },
            "恢复内置界面" to { bridge.builtinMode() && bridge.savedView() == "" },
            "兼容渲染" to { bridge.renderMode() && activity.web.layerType == View.LAYER_TYPE_SOFTWARE },
        )) {
            val old = activity.web
            activity.showNativeIssue("test")
            clickBoxButton(label)
            idle()
            assertNotSame(label, old, activity.web)
            assertTrue(label, done())
            assertNull(boxText())
            assertEquals(PAGE, web.lastLoadedUrl)
        }
    }

    @Test
    fun renderAndBuiltinModesAreKept() {
        bridge.setRenderMode(false)
        assertFalse(bridge.renderMode())
        assertEquals(View.LAYER_TYPE_HARDWARE, activity.web.layerType)
        assertFalse(bridge.builtinMode())
        bridge.setBuiltinMode(true)
        assertTrue(bridge.builtinMode())
    }

    @Test
    fun savedViewKeepsOnlyShortViews() {
        bridge.saveView("{\"page\":\"scene\"}")
        // The 4,000-character view is refused, so the earlier short one survives.
        bridge.saveView("x".repeat(4000))
        assertEquals("{\"page\":\"scene\"}", bridge.savedView())
    }

    @Test
    fun diagnosticNamesDeviceAndServerAndIsCopied() {
        val text = bridge.diagnostic()
        assertTrue(text, text.contains(Build.MODEL) && text.contains("https://sim-server.example"))
        bridge.copyDiagnostic(text)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun frameRateIsHeldTo60To120() {
        // 240 is lowered to the 120 Hz ceiling and 30 raised to the 60 Hz floor.
        bridge.setFrameRate(240)
        assertEquals(120f, activity.window.attributes.preferredRefreshRate)
        bridge.setFrameRate(30)
        assertEquals(60f, activity.window.attributes.preferredRefreshRate)
    }

    @Test
    fun screenshotStoresTheSceneCroppedAsPng() {
        val png = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), png)
        bridge.screenshot()
        assertEquals("window.capturePrepare()", web.lastEvaluatedJavascript)
        // The page's answer is a JSON string quoted once more, as evaluateJavascript delivers
        // strings; the 100 by 50 rect at (10, 20) is the size the saved PNG must have.
        web.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("{\"x\":10,\"y\":20,\"width\":100,\"height\":50}"))
        advance(150)
        assertEquals("String(innerWidth)", web.lastEvaluatedJavascript)
        // Answering with the view's own pixel width makes page and pixel widths equal, so the crop
        // stays 100 by 50.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"${activity.web.width}\"")
        // The capture finishes asynchronously, so the test polls until captureFinish is scripted.
        waitFor("captureFinish") { scripted("window.captureFinish()") }
        val bitmap = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        assertEquals(100, bitmap.width)
        assertEquals(50, bitmap.height)
        assertTrue(scripted("截图已保存"))
    }

    @Test
    fun lostRendererDropsTheWebViewUntilTheBoxReloads() {
        val dead = activity.web
        web.webViewClient.onRenderProcessGone(dead, null)
        assertTrue(activity.webDestroyed)
        assertNull(dead.parent)
        assertTrue(boxText()!!.contains("渲染进程"))
        clickBoxButton("重新加载")
        idle()
        assertNotSame(dead, activity.web)
        assertFalse(activity.webDestroyed)
        assertEquals(PAGE, web.lastLoadedUrl)
    }
}
