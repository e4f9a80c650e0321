/*
 * Runs bind, sync, revocation, offline start and page errors against stubs/SimBackend.java,
 * launched for each test as its own JVM process on a free HTTPS port with bind code K7Q2, an
 * editable temp copy of stubs/template.json and stubs/uploads. Its output lines gather in printed,
 * which shows receipts and the revocation, and its stdin takes the revoke command.
 */
package cn.fenveria.wzrysim

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Bind, sync, revoke, offline start and page errors against stubs/SimBackend.java, started here. */
@RunWith(RobolectricTestRunner::class)
class BackendTest : AppHarness() {
    private lateinit var backend: Process
    private lateinit var url: String
    private val printed = CopyOnWriteArrayList<String>()
    private val template = File.createTempFile("template", ".json")
    private val uploads = File("stubs/uploads").listFiles()!!.map { it.readBytes() }
    private val media get() = File(activity.filesDir, "media_cache").list()!!.toSet()

    @Before
    fun startBackend() {
        template.writeText(File("stubs/template.json").readText())
        val java = File(System.getProperty("java.home"), "bin/java").path
        backend = ProcessBuilder(java, "stubs/SimBackend.java", "0", "android/target/localhost.p12", "changeit", "K7Q2", template.path, "stubs/uploads")
            .redirectErrorStream(true).start()
        val out = backend.inputStream.bufferedReader()
        // The first line gives the address; later lines are read on a daemon thread, which keeps
        // the pipe drained.
        url = out.readLine().substringAfter("listening ")
        thread(isDaemon = true) { out.forEachLine { printed += it } }
    }

    @After
    fun stopBackend() {
        backend.destroy()
        template.delete()
    }

    /**
     * Receipts print as "receipt" and the raw JSON body, so a status is matched as text.
     */
    private fun receipts(status: String) = printed.filter { it.startsWith("receipt") && "\"status\":\"$status\"" in it }

    private fun bindAndSync() {
        // The backend compares K7Q2 exactly and the stored server has no trailing slash, so bind
        // accepts a lowercase code and drops the slash.
        bridge.bind("$url/", "k7q2")
        waitFor("a finished sync") { receipts("success").isNotEmpty() && !activity.lock.isLocked }
    }

    @Test
    fun bindKeepsTheTokenThenSyncsTheTemplateAndItsCheckedMedia() {
        // A stray file and a .part file are seeded; the expected set below has the .part file but
        // not old.png.
        File(activity.filesDir, "media_cache").apply { mkdirs(); resolve("old.png").writeText(""); resolve("a.png.part").writeText("") }
        bindAndSync()
        assertNotNull(activity.vault.get())
        assertEquals(url, activity.prefs.getString("server", null))
        val bound = web.scripts.indexOfFirst { "window.bindingSuccess()" in it }
        assertTrue(bound >= 0 && bound < web.scripts.indexOfFirst { it.startsWith("window.receiveData(") })
        val digest = { bytes: ByteArray -> MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } }
        // Each medium is stored as the SHA-256 hex of its bytes plus .png.
        assertEquals(uploads.map { digest(it) + ".png" }.toSet() + "a.png.part", media)
        val cache = offMain { activity.database.dao().get() }!!
        assertEquals(10, JSONObject(cache.json).getJSONArray("players").length())
    }

    @Test
    fun bindRefusesAWrongCodeAndAPlainHttpServer() {
        bridge.bind(url, "WRONG")
        waitFor("the refusal") { scripted("绑定失败：HTTP 400") }
        // The http address is refused with the HTTPS message, and no token is kept.
        bridge.bind(url.replace("https:", "http:"), "K7Q2")
        waitFor("the https rule") { scripted("服务器地址必须是HTTPS域名") }
        assertNull(activity.vault.get())
    }

    @Test
    fun syncKeepsTheCacheWhenCurrentAndWhenTheTemplateBreaks() {
        bindAndSync()
        val cached = offMain { activity.database.dao().get() }
        bridge.sync()
        // Nothing changed since the first sync, so the backend's etag matches and it answers 304.
        waitFor("the 304") { scripted("模板已是最新版本") }
        // Removing the tenth player changes the etag and leaves nine, which the app refuses, so
        // the cache, the single receiveData and the media stay as they were.
        template.writeText(JSONObject(template.readText()).apply { getJSONArray("players").remove(9) }.toString())
        bridge.sync()
        waitFor("a failed receipt") { receipts("failed").isNotEmpty() }
        assertTrue(scripted("同步失败，保留上次缓存：双方阵容必须是10人"))
        assertEquals(cached, offMain { activity.database.dao().get() })
        assertEquals(1, web.scripts.count { it.startsWith("window.receiveData(") })
        assertEquals(3, media.size)
    }

    @Test
    fun revokedDeviceDropsTokenCacheAndMedia() {
        bindAndSync()
        // The revoke command empties the backend's token set, so the next sync gets 403.
        backend.outputStream.apply { write("revoke\n".toByteArray()); flush() }
        waitFor("the revocation") { "revoked every device" in printed }
        bridge.sync()
        waitFor("deviceRevoked") { scripted("window.deviceRevoked()") }
        assertNull(activity.vault.get())
        assertNull(offMain { activity.database.dao().get() })
        assertTrue(media.isEmpty())
    }

    @Test
    fun offlineStartReadsTheCacheAndServesCachedMedia() {
        bindAndSync()
        // With the backend gone, a fresh activity has only the Room cache and the media files.
        backend.destroy()
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val data = JSONObject(offMain { bridge.cachedConfig() })
        val avatar = data.getJSONArray("players").getJSONObject(0).getString("avatar")
        // The cached avatar maps to the cache host, a bundled asset to the assets host, and
        // uploads/0.png to the bound server.
        val cached = bridge.resourceUrl(avatar)
        assertTrue(cached, cached.startsWith("https://appassets.androidplatform.net/cache/") && cached.removePrefix("https://appassets.androidplatform.net/cache/") in media)
        assertEquals("https://appassets.androidplatform.net/assets/web/assets/placeholder.png", bridge.resourceUrl("assets/placeholder.png"))
        assertEquals("$url/uploads/0.png", bridge.resourceUrl("uploads/0.png"))
        bridge.setBuiltinMode(true)
        assertEquals("", offMain { bridge.cachedConfig() })
    }

    @Test
    fun pageErrorsShowTheBoxAndReachTheBackendFiveAtMost() {
        bindAndSync()
        for (i in 0 until 5) {
            bridge.frontendError("TypeError $i")
            waitFor("receipt $i") { receipts("failed").size == i + 1 }
        }
        assertTrue(boxText()!!.contains("TypeError 4"))
        // Past five, new errors and repeats send no receipt; the sleep gives any stray one time to
        // arrive.
        bridge.frontendError("TypeError 0")
        bridge.frontendError("TypeError 5")
        Thread.sleep(500)
        assertEquals(5, receipts("failed").size)
        assertTrue(receipts("failed").last().contains("TypeError 4"))
    }
}
