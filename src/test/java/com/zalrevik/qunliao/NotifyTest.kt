/*
 * Runs NotifyService against a Stub chat server with two logged-in users, 甲 and 乙. The app is
 * logged in as 甲 and starts in the background. The tests cover the push stream and polling paths,
 * then follow a notification tap into MainActivity and its qlOpenConv call. Also covered: the
 * one-time permission prompt and the boot-only WakeReceiver.
 */
package com.zalrevik.qunliao

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val stub = Stub().also { it.use(ctx) }
    private val a = stub.login("甲")
    private val b = stub.login("乙")

    /**
     * Each test starts as user 甲 with notifications allowed, the app in the background and no
     * message notification left over.
     */
    init {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Prefs.setToken(ctx, a)
        NotifyService.appForeground = false
        NotifyService.clearMessage(ctx)
    }

    @After fun done() = stub.stop()

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    private fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)
    private fun titled(t: String) = nm.allNotifications.firstOrNull { it.title() == t }

    @Test fun sseMessagesNotifyPerConversationWithSummary() {
        // startCommand opens the push connection; sending before sseConnected would lose messages.
        val svc = Robolectric.buildService(NotifyService::class.java).create().startCommand(0, 1)
        waitFor { NotifyService.sseConnected }
        stub.send(b, "X", "你好")
        // One message in one conversation: the title is the sender's name and the text is the
        // message.
        waitFor { titled("乙")?.text() == "你好" }
        stub.send(b, "X", "在吗")
        // A second message in the same conversation turns the title into a count.
        waitFor { titled("乙 等 2 条新消息") != null }
        stub.send(a, "X", "我在")       // 自己发的不弹
        stub.send(b, "Y", "看这里")
        // Summary 1003 counts 乙's messages only: two in X and one in Y make 2 conversations and 3
        // messages, since 甲's own message is skipped.
        waitFor { nm.getNotification(1003)?.text() == "2 个会话，共 3 条新消息" }
        NotifyService.appForeground = true
        stub.send(b, "Y", "前台时")
        // A fixed wait, because the check is that nothing changes: with the app in front, 2001
        // keeps its earlier title.
        Thread.sleep(500)
        assertEquals("乙", nm.getNotification(2001).title())
        // 点通知 → MainActivity 带 convId，页面被告知打开它
        val open = shadowOf(nm.getNotification(2000).contentIntent).savedIntent
        assertEquals(ComponentName(ctx, MainActivity::class.java), open.component)
        assertEquals("X", open.getStringExtra("convId"))
        val act = Robolectric.buildActivity(MainActivity::class.java).setup()
        val wv = webViewOf(act.get())
        // The page has finished loading, so newIntent runs qlOpenConv at once instead of storing
        // it.
        shadowOf(wv).webViewClient.onPageFinished(wv, stub.base)
        act.newIntent(open)
        assertEquals("window.qlOpenConv && qlOpenConv(\"X\")", shadowOf(wv).lastEvaluatedJavascript)
        svc.destroy()
    }

    @Test fun pollNotifiesOnlyWhenUnreadRises() {
        stub.send(b, "X", "一"); stub.send(b, "Y", "二")
        // Two unread messages give 1002 "2 条新消息"; after 甲 reads X, unread drops to 1, no
        // notification is posted, and the new count 1 is saved.
        NotifyService.pollOnce(ctx)
        assertEquals("2 条新消息", nm.getNotification(1002).title())
        // Cancelled so that any repost by the next poll would show up.
        ctx.getSystemService(NotificationManager::class.java).cancel(1002)
        stub.call("/api/messages?conv=X", a)
        NotifyService.pollOnce(ctx)
        assertNull(nm.getNotification(1002))
        assertEquals(1, Prefs.lastUnread(ctx))
    }

    @Test fun resumeClearsAndColdTapOpensConversationAfterLoad() {
        stub.send(b, "X", "一")
        NotifyService.pollOnce(ctx)
        val ctl = Robolectric.buildActivity(MainActivity::class.java, Intent(ctx, MainActivity::class.java).putExtra("convId", "X")).setup()
        // setup runs onResume, which clears the message notification and marks the app as in
        // front.
        assertNull(nm.getNotification(1002))
        assertTrue(NotifyService.appForeground)
        val wv = webViewOf(ctl.get())
        // The conversation id waits in pendingConv until onPageFinished.
        assertNull(shadowOf(wv).lastEvaluatedJavascript)
        shadowOf(wv).webViewClient.onPageFinished(wv, stub.base)
        assertEquals("window.qlOpenConv && qlOpenConv(\"X\")", shadowOf(wv).lastEvaluatedJavascript)
        ctl.pause()
        assertFalse(NotifyService.appForeground)
    }

    @Test fun notificationPermissionAskedOnce() {
        // The permission is denied so a request is actually made; the second activity makes none
        // because Prefs records that it has already asked.
        shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(webViewOf(act)).getJavascriptInterface("QunliaoApp") as MainActivity.Bridge
        bridge.setToken(a)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        val act2 = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (shadowOf(webViewOf(act2)).getJavascriptInterface("QunliaoApp") as MainActivity.Bridge).setToken(a)
        assertNull(shadowOf(act2).lastRequestedPermission)
    }

    @Test fun wakeReceiverStartsServiceOnBootOnly() {
        val app = shadowOf(ctx)
        app.clearStartedServices()
        // Other broadcasts start nothing; only BOOT_COMPLETED starts NotifyService.
        WakeReceiver().onReceive(ctx, Intent("android.intent.action.AIRPLANE_MODE"))
        assertNull(app.nextStartedService)
        WakeReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(ComponentName(ctx, NotifyService::class.java), app.nextStartedService.component)
    }
}
