package cn.fenveria.wzrysim

import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

const val PAGE = "https://appassets.androidplatform.net/assets/web/index.html"

/**
 * Robolectric's WebView, which keeps every script (ShadowWebView keeps the last) and, having no renderer,
 * is measured and framed as a real one that fills its parent, so that its first layout loads the page
 * (robolectric.properties).
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    protected fun onMeasure(widthSpec: Int, heightSpec: Int) = ReflectionHelpers.callInstanceMethod<Unit>(
        realView, "setMeasuredDimension", from(Int::class.java, MeasureSpec.getSize(widthSpec)), from(Int::class.java, MeasureSpec.getSize(heightSpec)),
    )

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean = with(realView) {
        val changed = left != this.left || top != this.top || right != this.right || bottom != this.bottom
        this.left = left; this.top = top; this.right = right; this.bottom = bottom
        changed
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity started as Android starts it; its Bridge called as the page calls it. */
abstract class AppHarness {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val web: RecordingWebView get() = Shadow.extract(activity.web)
    val bridge get() = web.getJavascriptInterface("Native") as MainActivity.Bridge

    @Before
    fun startActivity() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    @After
    fun stopActivity() {
        controller.pause().stop().destroy()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The page's calls that read Room run off the main thread. */
    fun <T> offMain(work: () -> T): T = FutureTask(work).also { Thread(it).start() }.get()

    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what within 20 s; scripts: ${web.scripts.map { it.take(80) }}" }
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    fun scripted(part: String) = web.scripts.any { part in it }

    private val box get() = activity.root.children.filterIsInstance<LinearLayout>().firstOrNull()

    /** The native diagnostic box's message, or null while it is hidden. */
    fun boxText() = box?.takeIf { it.visibility == View.VISIBLE }?.let { (it.getChildAt(1) as TextView).text.toString() }

    fun clickBoxButton(label: String) = (box!!.getChildAt(2) as LinearLayout).children.first { (it as Button).text == label }.performClick()
}
