package com.zalrevik.qunliao

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.concurrent.thread

// 主界面：整屏 WebView 打开聊天页，页面本身由 OfflinePage 从本地那份供给
class MainActivity : ComponentActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = Client()
        }
        OfflinePage.selfHealAtStartup(this)
        if (OfflinePage.noteAppVersion(this)) webView.clearCache(true)
        webView.loadUrl(Prefs.url(this))
        // 后台查服务器那份页面，换了就重载
        thread(name = "page-sync") {
            if (OfflinePage.syncFromServer(this)) runOnUiThread { webView.reload() }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
        setContent { AndroidView({ webView }, Modifier.fillMaxSize()) }
    }

    // 在主线程里跑一段 JS，结果串交给 cb
    fun runJs(js: String, cb: (String) -> Unit) {
        runOnUiThread { webView.evaluateJavascript(js) { cb(it ?: "null") } }
    }

    fun clearWebHistoryForTest(): String {
        webView.clearHistory()
        return "ok 历史已清空"
    }

    fun canGoBackForTest(): Boolean = webView.canGoBack()

    private inner class Client : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            OfflinePage.intercept(this@MainActivity, request)

        // 同源链接留在 WebView 里，其余交给外部应用打开
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (Prefs.isInternal(this@MainActivity, request.url.toString())) return false
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                .onFailure { Log.w(TAG, "外部链接打不开：${request.url}", it) }
            return true
        }
    }

    private companion object { const val TAG = "QunLiao" }
}
