/*
 * Checks the WebViewClient's routing and back handling on a freshly set-up MainActivity. The
 * client's methods are called directly with fake requests from req.
 */
package com.zalrevik.qunliao

import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val wv = webViewOf(act)

    @Test fun startLoadsHomeAndServesBundledPage() {
        assertEquals(Prefs.DEFAULT_URL, shadowOf(wv).lastLoadedUrl)
        val client = shadowOf(wv).webViewClient
        // The home origin gets the bundled www/index.html as text/html, byte for byte.
        val doc = client.shouldInterceptRequest(wv, req("https://chat.example/"))!!
        assertEquals("text/html", doc.mimeType)
        assertArrayEquals(act.assets.open("www/index.html").readBytes(), doc.data.readBytes())
        // Other hosts get null, which leaves the request to the network.
        assertNull(client.shouldInterceptRequest(wv, req("https://other.example/")))
    }

    @Test fun externalLinkLeavesWebViewInternalStays() {
        val client = shadowOf(wv).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(wv, req("https://chat.example/x")))
        // true means the WebView stays put and the link goes out as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(wv, req("https://elsewhere.example/a")))
        val started = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://elsewhere.example/a", started.dataString)
    }

    @Test fun backGoesBackInPageThenLeaves() {
        shadowOf(wv).setCanGoBack(true)
        // The first back press only goes back in page history; the second, with no history,
        // finishes the activity.
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertFalse(act.isFinishing)
        shadowOf(wv).setCanGoBack(false)
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(act.isFinishing)
    }
}
