/*
 * Sends DEBUG_EVAL broadcasts to a running MainActivity and reads the receiver's replies from the
 * log tag QLProbe. Each reply starts with the tag, "t" unless given. The tests cover native
 * commands, base64-encoded JS run in the WebView, and the refusals.
 */
package com.zalrevik.qunliao

import android.Manifest
import android.content.Intent
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DebugRunTest {
    // 同一个沙箱里别的测试已注册过（挂在它们的 Application 上），这里重来一次
    private val act = DebugRun::class.java.getDeclaredField("registered").run {
        isAccessible = true; setBoolean(null, false)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    private val wv = webViewOf(act)

    private fun probe(vararg extras: Pair<String, String>): String {
        val i = Intent("com.zalrevik.qunliao.DEBUG_EVAL")
        extras.forEach { (k, v) -> i.putExtra(k, v) }
        // Granted before each send; the first broadcast in badRequestsAreReported is sent without
        // it and produces no log line.
        shadowOf(act.application).grantPermissions(Manifest.permission.DUMP)  // 像 adb shell 那样持有 DUMP
        act.sendBroadcast(i)
        idle()
        return ShadowLog.getLogsForTag("QLProbe").last().msg
    }

    @Test fun broadcastRunsNativeAndJsInTheWebView() {
        assertEquals("t false", probe("native" to "canback"))
        shadowOf(wv).setCanGoBack(true)
        assertEquals("t true", probe("native" to "canback"))
        // The script is base64 with no line wraps; tag t1 replaces the default "t" in the reply.
        probe("js64" to Base64.encodeToString("document.title".toByteArray(), Base64.NO_WRAP), "tag" to "t1")
        assertEquals("document.title", shadowOf(wv).lastEvaluatedJavascript)
        // Robolectric never runs the script, so the test feeds the callback a JS result itself.
        shadowOf(wv).lastEvaluatedJavascriptCallback.onReceiveValue("\"群聊\"")
        assertEquals("t1 \"群聊\"", ShadowLog.getLogsForTag("QLProbe").last().msg)
    }

    @Test fun badRequestsAreReported() {
        // 没有 DUMP 的发送方（别的 App）：接收器收不到，什么都不跑
        act.sendBroadcast(Intent("com.zalrevik.qunliao.DEBUG_EVAL").putExtra("native", "canback"))
        idle()
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("QLProbe"))
        assertEquals("t ERR 空的 js64", probe())
        assertEquals("t ERR 未知 native 指令：foo", probe("native" to "foo"))
        // Even with DUMP granted, a caller whose uid differs is refused, and the reply names that
        // uid.
        ShadowBinder.setCallingUid(12345)
        assertEquals("拒绝：调用方 uid=12345", probe("native" to "canback"))
    }
}
