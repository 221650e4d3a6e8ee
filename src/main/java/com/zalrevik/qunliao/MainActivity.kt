/*
 * Shows the chat page in a full-screen WebView at the address from Prefs, and answers its requests
 * from OfflinePage first. A Compose layer over the WebView adds a load-error panel and two
 * dialogs, and they appear when the observable state fields are set. The page reaches native code
 * through Bridge, and native code answers through runJs, so voice results and conversation opens
 * come back as calls to page functions. A conversation id from a notification intent is held in
 * pendingConv until the first onPageFinished. Lifecycle callbacks keep NotifyService's foreground
 * flag and the recorder's state in step with the screen.
 */
package com.zalrevik.qunliao

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zalrevik.qunliao.ComposableSingletonsMainActivityKt as Labels
import kotlin.concurrent.thread
import org.json.JSONObject

// 主界面：整屏 WebView 打开聊天页，页面本身由 OfflinePage 从本地那份供给
class MainActivity : ComponentActivity() {
    /**
     * Created once in onCreate and reused by Screen's AndroidView, so recomposition never builds a
     * second WebView.
     */
    private lateinit var webView: WebView
    /**
     * Result callback is set in onCreate; onResume arms it, onStop aborts it and onDestroy
     * releases it.
     */
    private lateinit var voice: VoiceRecorder

    // 原生界面的状态：加载失败的说明、两个对话框开没开
    private var loadError by mutableStateOf<String?>(null)
    /**
     * These are Compose state, so setting them from any runOnUiThread block redraws Screen.
     */
    private var urlDialog by mutableStateOf(false)
    private var clearDialog by mutableStateOf(false)

    // 点通知带来的会话：页面加载完之前先记着
    private var pendingConv = ""
    /**
     * Set true by the first onPageFinished and never set false here, so later conversation ids
     * skip pendingConv.
     */
    private var pageLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 录音结果（JSON）交给网页
        voice = VoiceRecorder(this) { json -> runJs("window.qlVoiceResult && qlVoiceResult($json)") {} }
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = Client()
            // The name must match window.QunliaoApp in the page; the tests also look the bridge up
            // by this name.
            addJavascriptInterface(Bridge(), "QunliaoApp")
        }
        // Runs before the first loadUrl, so the interceptor serves the repaired local copy from
        // the first request.
        OfflinePage.selfHealAtStartup(this)
        // DialogsTest shows the cache cleared on the first launch and not on a second launch of
        // the same install.
        if (OfflinePage.noteAppVersion(this)) webView.clearCache(true)
        webView.loadUrl(Prefs.url(this))
        // On a cold start the page has not finished yet, so this only stores the id in
        // pendingConv.
        openConvFrom(intent)
        DebugRun.register(this)
        // 后台查服务器那份页面，换了就重载
        thread(name = "page-sync") {
            // The sync runs off the main thread, but the WebView may only be touched on it, hence
            // runOnUiThread for reload.
            if (OfflinePage.syncFromServer(this)) runOnUiThread { webView.reload() }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // History goes first; the activity closes only when the WebView has nothing to go
                // back to.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
        setContent { MaterialTheme { Screen() } }
    }

    @Composable
    private fun Screen() = Box(Modifier.fillMaxSize()) {
        AndroidView({ webView }, Modifier.fillMaxSize())
        // Drawn after the WebView inside the Box, so the white panel covers the failed page.
        loadError?.let { err ->
            Column(Modifier.fillMaxSize().background(Color.White).padding(24.dp), verticalArrangement = Arrangement.Center) {
                Text(err)
                Row {
                    // The error is cleared before reloading; a main-frame failure sets it again
                    // through onReceivedError.
                    TextButton(onClick = { loadError = null; webView.reload() }, content = Labels.retry)
                    TextButton(onClick = { urlDialog = true }, content = Labels.changeAddress)
                }
            }
        }
        if (urlDialog) {
            // The dialog leaves composition when closed, so each opening starts again from the
            // saved address.
            var text by remember { mutableStateOf(Prefs.url(this@MainActivity)) }
            AlertDialog(
                onDismissRequest = { urlDialog = false },
                text = { OutlinedTextField(text, { text = it }, singleLine = true) },
                confirmButton = {
                    TextButton(onClick = {
                        Prefs.setUrl(this@MainActivity, text)
                        urlDialog = false
                        loadError = null
                        webView.loadUrl(Prefs.url(this@MainActivity))
                    }, content = Labels.saveAndOpen)
                },
                dismissButton = { TextButton(onClick = { urlDialog = false }, content = Labels.cancelAddress) },
            )
        }
        // Confirming clears both memory and disk cache, then loads the saved home address, not the
        // page currently shown.
        if (clearDialog) AlertDialog(
            onDismissRequest = { clearDialog = false },
            title = Labels.clearCacheTitle,
            text = Labels.clearCacheText,
            confirmButton = {
                TextButton(onClick = {
                    clearDialog = false
                    webView.clearCache(true)
                    webView.loadUrl(Prefs.url(this@MainActivity))
                }, content = Labels.clearAndReload)
            },
            dismissButton = { TextButton(onClick = { clearDialog = false }, content = Labels.cancelClear) },
        )
    }

    // 服务器地址对话框（加载失败面板和网页都能打开）
    fun openUrlDialog() = runOnUiThread { urlDialog = true }

    // 清空缓存对话框（给网页用）
    fun openClearCacheDialog() = runOnUiThread { clearDialog = true }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent rather than the one that started the
        // activity.
        setIntent(intent)
        openConvFrom(intent)
    }

    override fun onResume() {
        super.onResume()
        // Read by NotifyService; onPause sets it back to false.
        NotifyService.appForeground = true
        NotifyService.clearMessage(this)
        NotifyService.start(this)
        voice.arm()     // 没有麦克风权限时它自己跳过
    }

    override fun onPause() {
        NotifyService.appForeground = false
        super.onPause()
    }

    override fun onStop() {
        // A recording cut off here is not uploaded; VoiceTest shows a later voiceStop reporting
        // the abort.
        voice.abort("切到后台")
        super.onStop()
    }

    override fun onDestroy() {
        voice.destroy()
        super.onDestroy()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the microphone request is handled; the notification request's result is ignored.
        if (requestCode != REQ_MIC) return
        // A grant starts the recording that the page's voiceStart asked for; a denial is reported
        // to the page as an error.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) { voice.arm(); voice.start() }
        else voice.notifyDenied()
    }

    private fun openConvFrom(i: Intent?) {
        // A missing extra and a null intent both become an empty id and are ignored.
        val id = i?.getStringExtra("convId").orEmpty()
        if (id.isEmpty()) return
        if (pageLoaded) openConv(id) else pendingConv = id
    }

    /**
     * JSONObject.quote produces a quoted JS string literal, so id X becomes qlOpenConv("X"), and
     * the window.qlOpenConv guard makes the call a no-op if the page lacks that function.
     */
    private fun openConv(id: String) = runJs("window.qlOpenConv && qlOpenConv(${JSONObject.quote(id)})") {}

    // 在主线程里跑一段 JS，结果串交给 cb
    fun runJs(js: String, cb: (String) -> Unit) {
        // evaluateJavascript must run on the main thread and may hand back null, which is passed
        // on as the string "null".
        runOnUiThread { webView.evaluateJavascript(js) { cb(it ?: "null") } }
    }

    fun clearWebHistoryForTest(): String {
        webView.clearHistory()
        return "ok 历史已清空"
    }

    fun canGoBackForTest(): Boolean = webView.canGoBack()

    // 网页经 window.QunliaoApp 调到的那个对象
    inner class Bridge {
        private val ctx get() = this@MainActivity

        // 登录交来令牌；空串 = 退出登录
        @JavascriptInterface fun setToken(t: String) {
            // JavascriptInterface methods run on a WebView background thread, so anything touching
            // the activity's UI is posted with runOnUiThread.
            Prefs.setToken(ctx, t)
            voice.setAuth(t)
            notifyService(t.isNotEmpty())
            // 第一次交来令牌时问一次通知权限
            if (t.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Prefs.notifAsked(ctx)) {
                // The flag is saved before asking, so a second activity with the same token does
                // not ask again (NotifyTest).
                Prefs.setNotifAsked(ctx, true)
                runOnUiThread { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY) }
            }
        }

        @JavascriptInterface fun setNotify(on: Boolean) {
            Prefs.setNotify(ctx, on)
            notifyService(on)
        }

        // start 自己再查令牌和开关
        private fun notifyService(on: Boolean) = if (on) NotifyService.start(ctx) else NotifyService.stop(ctx)

        // 按住说话：没有麦克风权限就先要
        @JavascriptInterface fun voiceStart() {
            // Without permission, recording only starts after onRequestPermissionsResult receives
            // the REQ_MIC grant.
            if (voice.hasPermission()) voice.start()
            else runOnUiThread { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC) }
        }

        // Returns at once, for example {"pending":true,"durMs":1500}; the upload's outcome reaches
        // the page later via qlVoiceResult.
        @JavascriptInterface fun voiceStop(): String = voice.stopPending()
        @JavascriptInterface fun voiceCancel() { voice.cancel() }

        @JavascriptInterface fun openUrlDialog() = ctx.openUrlDialog()
        @JavascriptInterface fun openClearCache() = ctx.openClearCacheDialog()
    }

    private inner class Client : WebViewClient() {
        /**
         * A null result lets the WebView fetch from the network; MainActivityTest shows this for
         * hosts other than the home one.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            OfflinePage.intercept(this@MainActivity, request)

        override fun onPageFinished(view: WebView, url: String?) {
            pageLoaded = true
            // A stored id is used once and then cleared, so later page loads do not reopen it.
            if (pendingConv.isNotEmpty()) { openConv(pendingConv); pendingConv = "" }
        }

        // 只有主文档加载失败才盖上失败面板
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failed subresources such as images leave the page visible; the panel text is the
            // URL, a newline, and the error description.
            if (request.isForMainFrame) loadError = "${request.url}\n${error.description}"
        }

        // 同源链接留在 WebView 里，其余交给外部应用打开
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning false lets the WebView load the URL itself.
            if (Prefs.isInternal(this@MainActivity, request.url.toString())) return false
            // If no app can open the link, the failure is logged; true is still returned, so the
            // WebView does not navigate.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                .onFailure { Log.w(TAG, "外部链接打不开：${request.url}", it) }
            return true
        }
    }

    private companion object {
        const val TAG = "QunLiao"
        /**
         * Request codes let onRequestPermissionsResult tell the two permission prompts apart.
         */
        const val REQ_NOTIFY = 1
        const val REQ_MIC = 2
    }
}
