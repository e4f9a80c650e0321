/*
 * Hosts a WebView front end and syncs a scene template and its media from a server into local
 * storage. onCreate opens the Room cache and the token vault, builds the root layout and attaches
 * the WebView. The page then calls the "Native" Bridge methods to read the cached config, bind a
 * server, start a sync, resolve resource URLs or take screenshots. synchronize runs on an IO
 * coroutine behind a Mutex. It writes the volatile status fields that diagnostic reads, and it
 * pushes results back through js(), which switches to the main thread. A native recovery panel
 * appears above the page whenever the page is not ready or reports an error.
 */
package cn.fenveria.wzrysim

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.room.Room
import androidx.webkit.WebViewAssetLoader
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.json.JSONTokener
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : ComponentActivity() {
    /**
     * The lateinit fields are set in onCreate. The web field is replaced every time createWebView
     * runs, so callers always reach the current view.
     */
    lateinit var database: CacheDatabase; lateinit var vault: TokenVault; lateinit var web: WebView
    lateinit var root: FrameLayout
    val prefs: SharedPreferences by lazy { getSharedPreferences("sim_settings", MODE_PRIVATE) }
    /**
     * One client serves both Retrofit calls and asset downloads. Because redirects are not
     * followed, a 3xx response counts as unsuccessful in both paths.
     */
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS).followRedirects(false).build()
    /**
     * tryLock is used on the Mutex, so a second sync that starts while one is running is dropped,
     * not queued. The volatile fields are written from IO coroutines and bridge threads and read
     * by diagnostic.
     */
    val lock = Mutex(); @Volatile private var report = ""; @Volatile private var lastSync = ""; @Volatile private var assetCount = 0; @Volatile private var assetMap = JSONObject()
    /**
     * pageReady becomes true only in frontendReady. attachWebView and frontendError clear it, and
     * the back handler checks it.
     */
    @Volatile var frontendReport = "尚未收到页面状态"; @Volatile var pageReady = false
    val reportedFrontendErrors: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    var loadWatchdog: Job? = null
    /**
     * Every later use of web checks this flag first. attachWebView resets it for each new view.
     */
    var webDestroyed = false
    private var recoveryBox: LinearLayout? = null
    private var recoveryText: TextView? = null
    /**
     * The directory is created on first access. The asset loader serves it under /cache/, and
     * synchronize deletes files that no current asset path names.
     */
    private val cacheDirFiles by lazy { File(filesDir, "media_cache").apply { mkdirs() } }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); immersive()
        // Room does not allow queries on the main thread by default. Here the DAO is used from IO
        // coroutines and from bridge calls, which run on a WebView background thread.
        database = Room.databaseBuilder(applicationContext, CacheDatabase::class.java, "simulator-cache.db").build(); vault = TokenVault(this)
        root = FrameLayout(this).apply { setBackgroundColor(Color.rgb(6, 19, 35)) }; setContentView(root)
        // Before the page reports ready, Back opens the recovery panel. After that, Back runs page
        // script in this order: finish screenshot mode, else close an open panel, else return to
        // the lobby, else open the panel.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { if (!pageReady) showNativeIssue("界面尚未准备好，可重新加载或恢复内置界面。") else js("if(typeof U==='object'){if(U.shot){action('shot')}else if(!panel.hidden){panel.hidden=true}else if(current!=='lobby'){navigate('lobby')}else{showPanel()}}") } })
        // This must run after setContentView, because attachWebView adds the view into root.
        attachWebView()
    }
    private fun attachWebView() {
        // Cancelling the watchdog and clearing pageReady first makes the new page prove readiness
        // again through frontendReady.
        loadWatchdog?.cancel(); pageReady = false
        // The interface is removed before destroy so the old page's script can no longer reach the
        // Bridge.
        if (::web.isInitialized && !webDestroyed) { root.removeView(web); web.removeJavascriptInterface("Native"); web.destroy() }
        // The view goes in at index 0 so the recovery panel, when present, stays drawn above it.
        val view = createWebView(); webDestroyed = false; root.addView(view, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        view.viewTreeObserver.addOnGlobalLayoutListener(AttachWebViewLayoutListener(view, this))
    }
    /**
     * The panel is built once and later calls only change its text. Each button hides the panel
     * and rebuilds the WebView after changing its setting.
     */
    fun showNativeIssue(message: String) {
        if (!::root.isInitialized) return
        if (recoveryBox == null) {
            recoveryBox = LinearLayout(this).apply box@{
                orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(16), dp(20), dp(16)); setBackgroundColor(Color.rgb(18, 42, 66))
                addView(TextView(context).apply { text = "界面显示诊断"; textSize = 20f; setTextColor(Color.WHITE) })
                recoveryText = TextView(context).apply { textSize = 14f; setTextColor(Color.rgb(211, 234, 255)); setPadding(0, dp(10), 0, dp(10)) }
                addView(recoveryText)
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    control("重新加载") { this@box.visibility = View.GONE; attachWebView() }
                    // This sets builtin_mode and drops the saved view, so the rebuilt page starts
                    // from the bundled template instead of cached server data.
                    control("恢复内置界面") { prefs.edit().putBoolean("builtin_mode", true).remove("view").apply(); this@box.visibility = View.GONE; attachWebView() }
                    control("兼容渲染") { prefs.edit().putBoolean("compat_render", true).apply(); this@box.visibility = View.GONE; attachWebView() }
                })
            }
            root.addView(recoveryBox, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP).apply { setMargins(dp(12), dp(12), dp(12), 0) })
        }
        // The message is cut to 1600 characters. bringToFront keeps the panel over a WebView that
        // was added after it.
        recoveryText?.text = message.take(1600); recoveryBox?.visibility = View.VISIBLE; recoveryBox?.bringToFront()
    }
    private fun LinearLayout.control(label: String, action: () -> Unit) {
        addView(Button(context).apply { text = label; setOnClickListener { action() } }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    }
    /**
     * Converts dp to pixels by truncation. For example, with density 2.75, dp(16) = 44.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun createWebView(): WebView {
        // The loader maps /assets/ to the APK assets and /cache/ to the media directory.
        // resourceUrl builds URLs that fit these two prefixes.
        val loader = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).addPathHandler("/cache/", WebViewAssetLoader.InternalStoragePathHandler(this, cacheDirFiles)).build()
        return WebView(this).apply {
            setBackgroundColor(Color.rgb(6, 19, 35)); settings.javaScriptEnabled = true; settings.domStorageEnabled = true
            settings.useWideViewPort = true; settings.loadWithOverviewMode = false
            settings.allowFileAccess = false; settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.mediaPlaybackRequiresUserGesture = false; settings.setSupportZoom(false); settings.textZoom = 100
            // compat_render defaults to true, so the view uses a software layer until the page or
            // panel turns that off.
            setLayerType(if (prefs.getBoolean("compat_render", true)) View.LAYER_TYPE_SOFTWARE else View.LAYER_TYPE_HARDWARE, null)
            settings.safeBrowsingEnabled = true
            WebView.setWebContentsDebuggingEnabled(false)
            addJavascriptInterface(Bridge(), "Native")
            webViewClient = WebClient(loader, this@MainActivity)
            // Only console errors are kept, with the line number joined directly to the message
            // and cut to 1200 characters. Returning true marks the message as handled.
            webChromeClient = object : WebChromeClient() { override fun onConsoleMessage(message: ConsoleMessage): Boolean { if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) frontendReport = "${message.lineNumber()}${message.message().take(1200)}"; return true } }
            addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
                val width = r - l; val height = b - t
                // The viewport refresh is posted only when the size is non-zero and has actually
                // changed, which skips layout passes that keep the same size.
                if (width > 0 && height > 0 && (width != orr - ol || height != ob - ot)) post { evaluateJavascript("window.refreshViewport&&window.refreshViewport()", null) }
            }
            // Assigning inside apply means web already points at the new view by the time the
            // method returns.
            web = this
        }
    }
    fun immersive() { @Suppress("DEPRECATION") window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN }
    /**
     * The system can clear the immersive flags, for example after a dialog takes focus, so they
     * are set again whenever focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) immersive() }
    override fun onPause() { super.onPause(); if (::web.isInitialized && !webDestroyed) web.onPause() }
    override fun onResume() { super.onResume(); if (::web.isInitialized && !webDestroyed) web.onResume(); immersive() }
    /**
     * Teardown runs before super.onDestroy: the watchdog is stopped, the page loses the bridge,
     * and the database closes last.
     */
    override fun onDestroy() { loadWatchdog?.cancel(); if (::web.isInitialized && !webDestroyed) { web.removeJavascriptInterface("Native"); web.destroy() }; if (::database.isInitialized) database.close(); super.onDestroy() }
    /**
     * getString has a non-null default here, so null comes back only if the stored value itself is
     * null.
     */
    private fun server() = prefs.getString("server", "https://sim-server.example")!!.trimEnd(*charArrayOf())
    /**
     * A new Retrofit instance is built on every call. bind passes its candidate URL in before that
     * URL is saved.
     */
    fun api(url: String = server()): SimApi = Retrofit.Builder().baseUrl("$url/").client(http).addConverterFactory(GsonConverterFactory.create()).build().create(SimApi::class.java)
    /**
     * The error body is read once and its JSON code and message are appended after the status. For
     * example, 401 with {"code":"E1","message":"x"} gives "HTTP 401E1x". A body that is not JSON
     * gives just "HTTP 401".
     */
    fun error(response: Response<JsonObject>): String { val text = response.errorBody()?.string() ?: ""; return try { val json = JsonParser.parseString(text).asJsonObject; "HTTP ${response.code()}${json["code"]?.asString.orEmpty()}${json["message"]?.asString.orEmpty()}" } catch (_: Exception) { "HTTP ${response.code()}" } }
    /**
     * evaluateJavascript must run on the main thread, so this launches there. It does nothing if
     * the view is gone.
     */
    fun js(code: String) { lifecycleScope.launch(Dispatchers.Main) { if (::web.isInitialized && !webDestroyed) web.evaluateJavascript(code, null) } }
    /**
     * Gson turns the text into a quoted, escaped JS string literal, so quotes or line breaks
     * cannot break the script.
     */
    fun status(text: String) { report = text; js("window.syncStatus(${Gson().toJson(text)})") }
    fun explain(e: Exception) = when (e) { is UnknownHostException -> "无法解析域名，请检查网络和域名DNS。"; is SocketTimeoutException -> "连接或下载超时，请检查服务器和网络。"; is SSLException -> "HTTPS握手失败，请检查证书是否有效、域名是否匹配。"; else -> e.message ?: e.javaClass.simpleName }
    /**
     * Any failure after the lock is taken keeps the previous cache, shows the explained error and
     * sends a failed receipt when a token and service exist. Coroutine cancellation is rethrown,
     * and the lock is released in every case.
     */
    suspend fun synchronize(force: Boolean = false) {
        if (!lock.tryLock()) return
        var service: SimApi? = null; var token: String? = null; var revision = ""
        try {
            token = vault.get(); if (token == null) { status("未绑定服务器，正在使用内置界面"); return }
            status("正在检查后台模板和素材…"); service = api()
            // An empty ETag when forced or in built-in mode makes the server send full data
            // instead of 304.
            val cached = database.dao().get(); val etag = if (force || prefs.getBoolean("builtin_mode", false)) "" else cached?.etag ?: ""
            val response = service.sync("Bearer $token", etag)
            // A 304 changes no cached data. It only updates the last sync time.
            if (response.code() == 304) { lastSync = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()); status("正在运行 · 模板已是最新版本"); return }
            // A 403 erases the token, the cached scene, the asset map and every media file, then
            // tells the page the device was revoked.
            if (response.code() == 403) { vault.clear(); database.dao().clear(); prefs.edit().remove("asset_map").apply(); cacheDirFiles.listFiles()?.forEach { it.delete() }; report = "设备授权已撤销"; js("window.deviceRevoked()"); return }
            if (!response.isSuccessful) throw IllegalStateException(error(response)); val envelope = response.body() ?: throw IllegalStateException("后台返回空数据"); val data = envelope.getAsJsonObject("data") ?: throw IllegalStateException("后台缺少模板数据")
            // The lineup must hold exactly 10 players. revision is captured before any download so
            // a failure receipt can carry it.
            if (data.getAsJsonArray("players").size() != 10) throw IllegalArgumentException("双方阵容必须是10人"); revision = envelope["revision"].asString
            // The linked set removes duplicate upload paths and keeps the order in which they
            // first appear. associateBy keeps the last asset entry for a repeated path. index
            // counts downloads and skipped counts reused files.
            val uploads = linkedSetOf<String>(); collectUploads(uploads, data); val assets = JSONObject(); val items = envelope.getAsJsonArray("assets").associateBy { it.asJsonObject["path"].asString }; var index = 0; var skipped = 0
            for (path in uploads) {
                // A path that fails this pattern, or lacks an asset entry, aborts the whole sync.
                if (!Regex("uploads/[a-f0-9]{36}\\.[a-z0-9]+").matches(path)) throw IllegalArgumentException("")
                val item = items[path]?.asJsonObject ?: throw IllegalStateException(path)
                val sha = item["sha256"].asString; if (!Regex("[a-f0-9]{64}").matches(sha)) throw IllegalArgumentException("素材校验码无效")
                // Files are named by hash plus extension, so two paths with identical content
                // share one file.
                val file = File(cacheDirFiles, "$sha.${path.substringAfterLast('.')}")
                // An existing file is reused when its size matches. Its hash is not checked again.
                if (file.isFile && file.length() == item["size"].asLong) { assets.put(path, file.name); skipped++; continue }
                index++; status("$index/${uploads.size}$path")
                http.newCall(Request.Builder().url("${server()}/$path").build()).execute().use { download ->
                    if (!download.isSuccessful) throw IllegalStateException("${download.code}: $path")
                    // The body is written to a .part file and checked before it gets the final
                    // name, so a partial download is never served.
                    val temp = File(cacheDirFiles, "${file.name}.part"); val digest = MessageDigest.getInstance("SHA-256"); var total = 0L
                    // Bytes are hashed while they are written. More than 50 × 1048576 = 52,428,800
                    // bytes aborts the sync.
                    download.body!!.byteStream().use { input -> temp.outputStream().use { output -> val buf = ByteArray(65536); while (true) { val n = input.read(buf); if (n < 0) break; total += n; if (total > 50L * 1048576) throw IllegalArgumentException("素材超过50MB限制"); digest.update(buf, 0, n); output.write(buf, 0, n) } } }
                    val actual = digest.digest().joinToString("") { "%02x".format(it) }
                    if (actual != sha || temp.length() != item["size"].asLong) { temp.delete(); throw IllegalStateException("素材SHA256或大小校验失败：$path") }
                    // If rename fails, the part file is copied over the target and then deleted.
                    if (!temp.renameTo(file)) { temp.copyTo(file, true); temp.delete() }
                }; assets.put(path, file.name)
            }
            // The Room row, the in-memory map, the preference and the count are updated together,
            // after every asset is in place.
            val updated = SceneCache(json = data.toString(), etag = envelope["etag"].asString, name = envelope["name"].asString, revision = revision, updatedAt = System.currentTimeMillis(), assetMap = assets.toString()); database.dao().put(updated); assetMap = assets; prefs.edit().putString("asset_map", assets.toString()).apply(); assetCount = assets.length(); lastSync = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
            // The template JSON text is passed as a JS string literal, so the page receives a
            // string to parse.
            report = "${updated.name}${updated.revision}$index$skipped"; js("window.receiveData(${Gson().toJson(data.toString())},${Gson().toJson("${updated.name}${updated.revision}")})")
            // Receipt errors are ignored so a sync that already succeeded is not turned into a
            // failure.
            try { service.receipt("Bearer $token", JsonObject().apply { addProperty("revision", revision); addProperty("status", "success"); addProperty("detail", report) }) } catch (_: Exception) {}
            // Remove cached files no longer referenced by the asset map, keeping partial downloads.
            val used = HashSet<String>(); assets.names()?.let { for (i in 0 until it.length()) used.add(assets.getString(it.getString(i))) }; cacheDirFiles.listFiles()?.forEach { if (!used.contains(it.name) && !it.name.endsWith(".part")) it.delete() }
        } catch (e: Exception) { if (e is CancellationException) throw e; status("同步失败，保留上次缓存：${explain(e)}"); if (service != null && token != null) { try { service.receipt("Bearer $token", JsonObject().apply { addProperty("revision", revision); addProperty("status", "failed"); addProperty("detail", report) }) } catch (_: Exception) {} } } finally { lock.unlock() }
    }
    /**
     * Walks objects and arrays depth-first and collects every string value that starts with
     * "uploads/". Numbers, booleans and nulls are skipped.
     */
    private fun collectUploads(output: MutableSet<String>, value: JsonElement) { if (value.isJsonObject) value.asJsonObject.entrySet().forEach { collectUploads(output, it.value) } else if (value.isJsonArray) value.asJsonArray.forEach { collectUploads(output, it) } else if (value.isJsonPrimitive && value.asJsonPrimitive.isString) value.asString.takeIf { it.startsWith("uploads/") }?.let(output::add) }
    /**
     * The page returns the crop area from capturePrepare. The 120 ms delay lets it redraw before
     * the view is drawn into a bitmap.
     */
    private fun capture() { web.evaluateJavascript("window.capturePrepare()") { raw -> web.postDelayed({
        try {
            // evaluateJavascript gives back a JSON-encoded value, so JSONTokener first unwraps the
            // string and then its object is parsed. Any other result type throws and ends the
            // capture through captureFinish.
            val json = JSONTokener(raw).nextValue(); val area = JSONObject(json as String); val bitmap = Bitmap.createBitmap(web.width, web.height, Bitmap.Config.ARGB_8888)
            // CSS coordinates are scaled to view pixels. For example, a 1080 px view with
            // innerWidth 360 gives scale 3, so x 10 becomes 30. Clamping keeps the crop inside the
            // bitmap with sides of at least 1 pixel.
            Canvas(bitmap).also { web.draw(it) }; web.evaluateJavascript("String(innerWidth)") { widthText -> val cssWidth = widthText.trim(*charArrayOf('"')).toDoubleOrNull() ?: web.width.toDouble(); val scale = web.width / cssWidth; val x = (area.getDouble("x") * scale).toInt().coerceIn(0, web.width - 1); val y = (area.getDouble("y") * scale).toInt().coerceIn(0, web.height - 1); val w = (area.getDouble("width") * scale).toInt().coerceIn(1, web.width - x); val h = (area.getDouble("height") * scale).toInt().coerceIn(1, web.height - y); val cropped = Bitmap.createBitmap(bitmap, x, y, w, h); lifecycleScope.launch(Dispatchers.IO) { saveCapture(this@MainActivity, cropped, bitmap) } }
        } catch (e: Exception) { status(explain(e)); web.evaluateJavascript("window.captureFinish()", null) }
    }, 120) } }
    /**
     * The page calls these methods off the main thread, so anything that touches a view goes
     * through runOnUiThread.
     */
    inner class Bridge {
        /**
         * Each call reloads the asset map from the cached row. It returns an empty string in
         * built-in mode, when nothing is cached, or when reading fails.
         */
        @JavascriptInterface fun cachedConfig(): String = try { val cached = database.dao().get(); assetMap = JSONObject(cached?.assetMap ?: "{}"); assetCount = assetMap.length(); if (prefs.getBoolean("builtin_mode", false)) "" else cached?.json ?: "" } catch (e: Exception) { report = "本地缓存读取失败：${explain(e)}，使用内置界面"; "" }
        @JavascriptInterface fun builtinMode() = prefs.getBoolean("builtin_mode", false)
        @JavascriptInterface fun setBuiltinMode(enabled: Boolean) { prefs.edit().putBoolean("builtin_mode", enabled).apply() }
        @JavascriptInterface fun renderMode() = prefs.getBoolean("compat_render", true)
        /**
         * Saves the mode and applies it to the current view immediately, without rebuilding.
         */
        @JavascriptInterface fun setRenderMode(compat: Boolean) { prefs.edit().putBoolean("compat_render", compat).apply(); runOnUiThread { web.setLayerType(if (compat) View.LAYER_TYPE_SOFTWARE else View.LAYER_TYPE_HARDWARE, null); web.invalidate(); js("window.refreshViewport&&window.refreshViewport()") } }
        /**
         * Cancels the load watchdog and hides the recovery panel. The detail is cut to 6000
         * characters.
         */
        @JavascriptInterface fun frontendReady(page: String, detail: String) { frontendReport = "$page\n${detail.take(6000)}"; pageReady = true; runOnUiThread { loadWatchdog?.cancel(); recoveryBox?.visibility = View.GONE } }
        @JavascriptInterface fun frontendError(message: String) { pageReady = false; frontendReport = message.take(1600); runOnUiThread { showNativeIssue(frontendReport) }; lifecycleScope.launch(Dispatchers.IO) { bridgeFrontendError(this@MainActivity, message) } }
        @JavascriptInterface fun copyDiagnostic(text: String) { runOnUiThread { (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text.take(16000))) } }
        @JavascriptInterface fun savedView() = prefs.getString("view", "") ?: ""
        /**
         * Values of 4000 characters or more are silently not saved.
         */
        @JavascriptInterface fun saveView(json: String) { if (json.length < 4000) prefs.edit().putString("view", json).apply() }
        @JavascriptInterface fun serverUrl() = server()
        @JavascriptInterface fun sync() { lifecycleScope.launch(Dispatchers.IO) { synchronize(false) } }
        /**
         * Forces a full download by sending no ETag.
         */
        @JavascriptInterface fun syncFresh() { lifecycleScope.launch(Dispatchers.IO) { synchronize(true) } }
        @JavascriptInterface fun bind(url: String, code: String) { lifecycleScope.launch(Dispatchers.IO) {
            val clean = url.trim().removeSuffix("/"); val uri = clean.toUri()
            // Only an https URL with a host is accepted.
            if (!clean.startsWith("https://") || uri.scheme != "https" || uri.host.isNullOrBlank()) { status("服务器地址必须是HTTPS域名"); return@launch }
            try {
                // The code is trimmed and upper-cased, and the device id is hashed before it is
                // sent.
                val response = api(clean).bind(BindRequest(code.trim().uppercase(), sha256(CacheDatabase.device(this@MainActivity)), Build.MANUFACTURER, Build.MODEL, "Android ${Build.VERSION.RELEASE}", BuildConfig.VERSION_NAME, Build.VERSION.SDK_INT))
                if (!response.isSuccessful) { status("绑定失败：${error(response)}"); return@launch }
                // The old cached scene, built-in flag and saved view are cleared so the forced
                // sync that follows fills the page from the new server. If another sync still
                // holds the lock, that forced sync is dropped.
                vault.save(response.body()!!["token"].asString); database.dao().clear(); prefs.edit().putString("server", clean).remove("builtin_mode").remove("view").apply(); status("绑定成功，正在获取模板…")
                js("localStorage.removeItem(${Gson().toJson(VIEW_KEY)}); window.bindingSuccess()"); synchronize(true)
            } catch (e: Exception) { status("绑定失败：${explain(e)}") }
        } }
        /**
         * Full https URLs pass through unchanged, and "assets/" paths map to the APK assets under
         * /assets/web/. Other paths use the cached file through /cache/ when one is mapped and
         * present, otherwise a URL on the server.
         */
        @JavascriptInterface fun resourceUrl(path: String): String { return when { path.startsWith("https://") -> path; path.startsWith("assets/") -> "https://appassets.androidplatform.net/assets/web/$path"; else -> try { val name = assetMap.optString(path, ""); if (name.isNotBlank() && File(cacheDirFiles, name).isFile) "https://appassets.androidplatform.net/cache/$name" else "${server()}/${path.trimStart(*charArrayOf())}" } catch (_: Exception) { "" } } }
        @JavascriptInterface fun diagnostic(): String {
            val view = WebView.getCurrentWebViewPackage()?.versionName ?: ""; val compat = prefs.getBoolean("compat_render", true); val builtin = prefs.getBoolean("builtin_mode", false); val server = server()
            // Gathers device, WebView version, render and built-in flags, server, last sync time,
            // asset count and both status reports into one text.
            return "${Build.MANUFACTURER} ${Build.MODEL}\nAndroid ${Build.VERSION.RELEASE}\nWebView $view$compat\n本地内置模式 $builtin$server${if (vault.get() != null) "" else ""}$lastSync$assetCount$report$frontendReport"
        }
        /**
         * The rate is clamped to 60 through 120, so 30 becomes 60 and 144 becomes 120.
         */
        @JavascriptInterface fun setFrameRate(fps: Int) = runOnUiThread { window.attributes = window.attributes.apply { preferredRefreshRate = fps.coerceIn(60, 120).toFloat() } }
        /**
         * capture reads and draws the view, so it runs on the UI thread.
         */
        @JavascriptInterface fun screenshot() = runOnUiThread { capture() }
    }
}
