/*
 * Serves a larger replacement page from a Stub and checks how OfflinePage downloads it and keeps a
 * local copy. The served bytes are read back through intercept. A download that is too short or
 * fails its hash check must leave the previous copy in place. Also checked: startup self-heal, and
 * the bridge starting and stopping notifications.
 */
package com.zalrevik.qunliao

import android.content.ComponentName
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageSyncTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Long enough to pass the size check that the short page in
     * tooSmallOrMismatchedDownloadKeepsLocalCopy fails.
     */
    private val newPage = "<!doctype html><title>新版</title>" + "新".repeat(600)
    private val stub = Stub(newPage).also { it.use(ctx) }

    @After fun done() = stub.stop()

    private fun served() = String(OfflinePage.intercept(ctx, req(stub.base + "/"))!!.data.readBytes())

    @Test fun startSyncsChangedPageAndReloads() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val wv = webViewOf(act)
        // MainActivity's background sync finds the changed page and reloads the WebView exactly
        // once.
        waitFor { shadowOf(wv).reloadInvocations == 1 }
        assertEquals(newPage, served())
        assertTrue(OfflinePage.describe(ctx).startsWith("【上次下载】"))
    }

    @Test fun tooSmallOrMismatchedDownloadKeepsLocalCopy() {
        // The first sync stores the new page; the later short page is rejected and the stored copy
        // is still served.
        assertTrue(OfflinePage.syncFromServer(ctx))
        stub.page.toFile().writeText("<p>太短</p>")
        assertFalse(OfflinePage.syncFromServer(ctx))
        assertEquals(newPage, served())
        // 版本说的哈希和下回来的页面对不上
        val liar = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The version endpoint announces a hash that the 2000-byte page it serves does not match,
        // so the download is refused.
        liar.createContext("/api/version") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write("""{"ok":true,"v":"0123456789abcdef"}""".toByteArray()) } }
        liar.createContext("/api/page") { it.responseHeaders.set("Content-Type", "text/html"); it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(("x".repeat(2000)).toByteArray()) } }
        liar.start()
        Prefs.setUrl(ctx, "http://127.0.0.1:${liar.address.port}")
        assertFalse(OfflinePage.syncFromServer(ctx))
        liar.stop(0)
        // Points Prefs back at the real stub after the one-off server is stopped.
        stub.use(ctx)
        assertEquals(newPage, served())
    }

    @Test fun selfHealDropsCopyWithoutVersion() {
        // A downloaded copy with no recorded version is deleted at startup, and the bundled asset
        // is served instead.
        val f = OfflinePage.downloadedFile(ctx).apply { parentFile!!.mkdirs(); writeText(newPage) }
        assertTrue(OfflinePage.selfHealAtStartup(ctx).isNotEmpty())
        assertFalse(f.exists())
        assertEquals(String(File("src/main/assets/www/index.html").readBytes()), served())
    }

    @Test fun bridgeTokenHandOffStartsAndStopsNotifications() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(webViewOf(act)).getJavascriptInterface("QunliaoApp") as MainActivity.Bridge
        val app = shadowOf(ctx)
        app.clearStartedServices()
        bridge.setToken(stub.login("甲"))
        assertEquals(ComponentName(ctx, NotifyService::class.java), app.nextStartedService.component)
        // An empty token logs out: the stored token is cleared and NotifyService is stopped.
        bridge.setToken("")
        assertEquals("", Prefs.token(ctx))
        assertEquals(ComponentName(ctx, NotifyService::class.java), app.nextStoppedService.component)
    }
}
