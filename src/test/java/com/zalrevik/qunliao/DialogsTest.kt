/*
 * Drives the Compose error panel and both dialogs through the semantics tree, using click,
 * typeText and texts from TestUtil. Load errors are injected by calling the WebView client
 * directly. Results are checked on Prefs and on the shadow WebView's reload, load and cache-clear
 * records.
 */
package com.zalrevik.qunliao

import android.webkit.WebResourceError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val wv = webViewOf(act)
    /**
     * Fake error whose description is expected to appear in the panel text.
     */
    private val err = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun fail(main: Boolean) {
        // Calls the client exactly as the WebView would; idle lets Compose redraw after the state
        // change.
        shadowOf(wv).webViewClient.onReceivedError(wv, req("https://chat.example/", main), err)
        idle()
    }

    @Test fun mainFrameErrorShowsPanelRetryReloads() {
        // A subframe failure must not bring up the panel.
        fail(main = false)
        assertFalse(texts(act).contains("重试"))
        fail(main = true)
        assertTrue(texts(act).any { it.contains("https://chat.example/") && it.contains("ERR_NAME_NOT_RESOLVED") })
        click(act, "重试")
        assertEquals(1, shadowOf(wv).reloadInvocations)
        assertFalse(texts(act).contains("重试"))
    }

    @Test fun addressDialogSavesTrimmedAndLoads() {
        fail(main = true)
        click(act, "换个地址")
        assertTrue(texts(act).contains(Prefs.DEFAULT_URL))
        // An empty address saves as the default, so the stored URL stays Prefs.DEFAULT_URL.
        typeText(act, "")
        click(act, "保存并打开")
        assertEquals(Prefs.DEFAULT_URL, Prefs.url(act))
        act.openUrlDialog(); idle()
        typeText(act, "http://127.0.0.1:8080/")
        click(act, "取消")
        assertEquals(Prefs.DEFAULT_URL, Prefs.url(act))
        act.openUrlDialog(); idle()
        typeText(act, "http://127.0.0.1:8080/")
        click(act, "保存并打开")
        assertEquals("http://127.0.0.1:8080", Prefs.url(act))
        assertEquals("http://127.0.0.1:8080", shadowOf(wv).lastLoadedUrl)
        assertFalse(texts(act).contains("重试"))
    }

    @Test fun clearCacheDialogClearsAndLoadsHome() {
        // The class's own activity was the first launch in this sandbox, so its cache was cleared;
        // the second activity with the same app version is not cleared.
        assertTrue(shadowOf(wv).wasClearCacheCalled())  // 装后首次启动清一次
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val wv = webViewOf(act)
        assertFalse(shadowOf(wv).wasClearCacheCalled())
        // The dialog must load the home URL, not reload this in-page address.
        wv.loadUrl("https://chat.example/#c=1")
        act.openClearCacheDialog(); idle()
        assertTrue(texts(act).contains("清空缓存后重载？"))
        click(act, "取消")
        assertFalse(shadowOf(wv).wasClearCacheCalled())
        act.openClearCacheDialog(); idle()
        click(act, "清空并重载")
        assertTrue(shadowOf(wv).didClearCacheIncludeDiskFiles())
        assertEquals(Prefs.DEFAULT_URL, shadowOf(wv).lastLoadedUrl)
    }
}
