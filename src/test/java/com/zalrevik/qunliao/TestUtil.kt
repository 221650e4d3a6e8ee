/*
 * Shared test helpers, all working on the main-looper Robolectric world. They pump the looper,
 * fake WebView requests, find the activity's WebView, and read or click Compose nodes in the
 * window and the newest dialog. Stub runs a ChatServer on a free port and wraps its HTTP API, and
 * waitFor polls for results from background threads.
 */
package com.zalrevik.qunliao

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ChatServer

/**
 * Runs queued main-thread tasks, including runOnUiThread posts and Compose redraws; most helpers
 * call it after acting.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Minimal GET request for calling WebViewClient methods directly; main picks main frame or
 * subframe.
 */
fun req(url: String, main: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/**
 * Depth-first, parent before children, over the whole view tree.
 */
private fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun webViewOf(a: MainActivity): WebView = views(a.window.decorView).filterIsInstance<WebView>().first()

// Compose 语义树：主窗口加上最近的对话框
private fun nodes(a: MainActivity): List<SemanticsNode> {
    // Compose's AlertDialog opens its own window, so the newest dialog's decor view is searched as
    // well, but only while it is showing.
    val roots = listOfNotNull(a.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    // Each Compose root view exposes a semantics owner; its unmerged tree keeps a button's text as
    // a separate child node.
    return roots.flatMap { views(it) }.filterIsInstance<ViewRootForTest>()
        .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/**
 * Editable text is included so the address field's contents can be checked with contains.
 */
fun texts(a: MainActivity): List<String> = nodes(a).flatMap {
    it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } +
        listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)?.text)
}

// 点一下显示 label 的那个按钮
fun click(a: MainActivity, label: String) {
    val all = nodes(a)
    // The label must match exactly, and the first matching node wins.
    val node = all.first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
    var p: SemanticsNode? = node
    // The Text node is not clickable itself, so the search climbs to the nearest ancestor with
    // OnClick, such as the TextButton.
    while (p != null && p.config.getOrNull(SemanticsActions.OnClick) == null) p = p.parent
    p!!.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

fun typeText(a: MainActivity, text: String) {
    // Uses the first node that accepts SetText; the address dialog has one text field.
    nodes(a).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    idle()
}

// 在本进程里起 stubs/ChatServer（空闲端口），App 经 Prefs.setUrl 指过去
class Stub(pageText: String = String(File("src/main/assets/www/index.html").readBytes())) {
    /**
     * Temporary file served as the page; tests can rewrite it between syncs.
     */
    val page: Path = Files.createTempFile("page", ".html").also { it.toFile().writeText(pageText) }
    private val server = ChatServer(0, page)
    /**
     * Port 0 asks for any free port; start returns the port actually bound.
     */
    val base = "http://127.0.0.1:${server.start()}"

    fun use(ctx: Context) = Prefs.setUrl(ctx, base)
    fun stop() = server.stop()

    fun call(path: String, token: String = "", body: ByteArray? = null): JSONObject {
        val c = URL(base + path).openConnection() as HttpURLConnection
        // The session token travels in the x-session header; an empty string means not logged in.
        c.setRequestProperty("x-session", token)
        // Any body, even an empty one as login sends, switches the request to POST.
        if (body != null) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(body) } }
        // For status 400 and above the error stream is read, so error JSON is returned instead of
        // an exception.
        return JSONObject(String((if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes()))
    }

    fun login(name: String): String = call("/api/login?name=" + URLEncoder.encode(name, "UTF-8"), body = ByteArray(0)).getString("token")
    fun send(token: String, conv: String, text: String) = call("/api/send?conv=$conv", token, text.toByteArray())
}

fun waitFor(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // Polls every 20 ms and pumps the main looper between checks, so posted callbacks run; fails
    // after 10 s.
    while (!what()) { check(System.currentTimeMillis() < end) { "等不到" }; Thread.sleep(20); idle() }
}
