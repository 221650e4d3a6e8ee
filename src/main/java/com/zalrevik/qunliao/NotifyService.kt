package com.zalrevik.qunliao

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class NotifyService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var looping = false
    private var streaming = false

    // SSE hello 事件里拿到的自己的 uid，用来跳过自己发的消息
    @Volatile private var myUid = ""

    override fun onCreate() {
        super.onCreate()
        ensureChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service launched with startForegroundService has to call startForeground promptly. A
        // failure is logged and the loops still start.
        runCatching { startForeground(NOTI_BG_ID, bgNotification(this, bgText())) }
            .onFailure { Log.w(TAG, "startForeground 失败", it) }
        // onStartCommand runs on every start request. The flags keep repeated starts from
        // launching duplicate coroutines.
        if (!looping) {
            looping = true
            scope.launch { loop() }
        }
        if (!streaming) {
            streaming = true
            scope.launch { streamLoop() }
        }
        schedule(this)              // 挂一条兜底闹钟
        return START_STICKY         // 被杀后由系统重启
    }

    override fun onDestroy() {
        scope.cancel()
        looping = false
        streaming = false
        // sseConnected lives in the companion, so it would stay true after this instance dies
        // unless it is reset here.
        sseConnected = false
        super.onDestroy()
    }

    // 划走 app 时补一条兜底闹钟
    override fun onTaskRemoved(rootIntent: Intent?) {
        schedule(this)
        super.onTaskRemoved(rootIntent)
    }

    // 前台服务被系统限时停掉：交给兜底闹钟再唤醒
    override fun onTimeout(startId: Int) {
        Log.i(TAG, "前台服务被系统限时停掉，转定时兜底")
        schedule(this)
        stopSelf()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.i(TAG, "前台服务被系统限时停掉(fgsType=$fgsType)，转定时兜底")
        schedule(this)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private suspend fun loop() {
        while (scope.isActive) {
            runCatching { pollOnce(this) }
                .onFailure { Log.w(TAG, "轮询失败", it) }
            // The alarm is set 10 minutes ahead with the same PendingIntent every 30s round, so
            // each call replaces the previous one. It only fires once this loop has stopped for
            // about 10 minutes.
            runCatching { schedule(this) }      // 每轮顺手续命，失败无所谓
            delay(INTERVAL_MS)
        }
    }

    // SSE 常驻连接：收到 message 事件立刻弹横幅。和 loop 并行，链路不同
    // 互不挡路。streamOnce 一旦返回或抛出，一律当"连接断开"处理：退避重连。
    private suspend fun streamLoop() {
        var backoff = 1_000L
        while (scope.isActive) {
            val started = System.currentTimeMillis()
            runCatching { streamOnce() }.onFailure {
                Log.i(TAG, "SSE 断开（${it.javaClass.simpleName}: ${it.message}）")
            }
            if (!scope.isActive) break
            // 连上跑过半分钟才算正常休息；否则（鉴权秒拒、刚连上就断）
            // 指数退避到 60 秒，别在掉线环境里傻转浪费电
            backoff = if (System.currentTimeMillis() - started >= 30_000L) 1_000L
                      else (backoff * 2).coerceAtMost(60_000L)
            delay(backoff)
        }
    }

    private fun streamOnce() {
        val token = Prefs.token(this)
        if (token.isBlank()) error("还没有登录令牌")
        val base = Prefs.url(this)
        val s = URLEncoder.encode(token, "UTF-8")
        // The token is URL-encoded because it travels in the query string as well as the header.
        val conn = (URL("$base/api/events?s=$s").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("x-session", token)
            setRequestProperty("accept", "text/event-stream")
            setRequestProperty("cache-control", "no-cache")
            connectTimeout = 8_000
            // 70s 没动静差不多是半死连接，让它尽快暴露
            readTimeout = 70_000
        }
        try {
            val code = conn.responseCode
            if (code != 200) {
                sseConnected = false
                // Any non-200 code, 401 included, throws so streamLoop backs off before retrying.
                error("SSE 返回 $code")     // 401 也在这：抛上去走退避重连
            }
            sseConnected = true     // 顶部横幅：这条活着才算"实时"
            refreshBg("实时连接中")
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { reader ->
                var event = ""
                var data = ""
                while (scope.isActive) {
                    // A 70s silence makes readLine throw a socket timeout. streamLoop treats that
                    // like any other disconnect.
                    val line = reader.readLine() ?: break   // null = 服务端断开
                    when {
                        // An event is dispatched only at its blank terminator line, and only if a
                        // data line came in. A later data line replaces an earlier one.
                        line.isEmpty() -> {     // 一个事件读完
                            if (data.isNotEmpty()) runCatching { handleEvent(event, data) }
                            event = ""
                            data = ""
                        }
                        line.startsWith(":") -> {}      // SSE 注释行
                        line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                        line.startsWith("data:") -> data = line.removePrefix("data:").trim()
                    }
                }
            }
        } finally {
            // readLine() 断开是"退出循环"不是"抛异常"，两条路都要把状态清掉
            sseConnected = false
            runCatching { conn.disconnect() }
        }
    }

    private fun handleEvent(event: String, data: String) {
        // Payloads that are not valid JSON are dropped without logging.
        val d = runCatching { JSONObject(data) }.getOrElse { return }
        when (event) {
            "hello" -> myUid = d.optJSONObject("me")?.optString("id").orEmpty()
            "message" -> onMessage(d)
        }
    }

    private fun onMessage(m: JSONObject) {
        if (!Prefs.notifyOn(this) || appForeground) return    // 用户关了提醒或 app 在前台时不弹
        val from = m.optJSONObject("from") ?: return
        // Until the hello event sets myUid it stays empty, so the user's own messages are not
        // filtered yet.
        if (myUid.isNotEmpty() && from.optString("id") == myUid) return   // 自己发的不弹
        if (!canNotify(this)) return
        val convId = m.optString("convId")
        if (convId.isEmpty()) return        // 没归属会话的消息不弹
        val who0 = from.optString("name").ifBlank { "有人" }
        val text = m.optString("text").trim()
        val body = when {
            // Runs of whitespace, including newlines, collapse to one space and the preview is cut
            // to 60 characters.
            text.isNotEmpty() -> text.replace(Regex("\\s+"), " ").take(60)
            (m.optJSONArray("files")?.length() ?: 0) > 0 -> "[文件]"
            else -> "[新消息]"
        }
        // This counts messages per conversation since the last clearMessage. For example, the
        // third message in one conversation gives the title "name 等 3 条新消息".
        val n = (convCounts[convId] ?: 0) + 1   // 该会话累计新消息条数
        convCounts[convId] = n
        val who = if (n > 1) "$who0 等 $n 条新消息" else who0
        notifyConv(convId, who, body)
    }

    private fun notifyConv(convId: String, title: String, text: String) {
        lastConvId = convId
        val n = Notification.Builder(this, CHANNEL_MSG)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setGroup(GROUP_MSG)
            .setContentIntent(contentIntent(this, convId, convNotiId(convId)))
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)    // 每条新消息都提醒
            .build()
        runCatching { getSystemService(NotificationManager::class.java)
            .notify(convNotiId(convId), n) }
        updateSummary()
    }

    // 单会话不显示 summary；多会话刷新 summary 计数，
    // 只让子通知出声亮屏，summary 静默。
    private fun updateSummary() {
        val mgr = getSystemService(NotificationManager::class.java)
        // A single conversation shows only its child notification, so any earlier summary is
        // removed.
        if (convCounts.size < 2) {
            runCatching { mgr.cancel(NOTI_SUMMARY_ID) }
            return
        }
        val totalCount = convCounts.values.sum()
        val summary = Notification.Builder(this, CHANNEL_MSG)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("群聊")
            .setContentText("${convCounts.size} 个会话，共 $totalCount 条新消息")
            .setGroup(GROUP_MSG)
            .setGroupSummary(true)
            .setContentIntent(contentIntent(this, lastConvId, NOTI_SUMMARY_ID))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)     // 后续刷新不再出声亮屏
            .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
            .build()
        runCatching { mgr.notify(NOTI_SUMMARY_ID, summary) }
    }

    /**
     * The text is chosen at start time. streamOnce later switches it to "实时连接中" once the stream
     * answers 200.
     */
    private fun bgText() = if (sseConnected) "实时连接中" else "正在检查新消息"

    // notify 同 id 即可原地更新前台通知的副标题
    private fun refreshBg(text: String) {
        runCatching {
            getSystemService(NotificationManager::class.java)
                .notify(NOTI_BG_ID, bgNotification(this, text))
        }
    }

    companion object {
        private const val TAG = "QunliaoNotify"
        private const val CHANNEL_MSG = "qunliao_msg"
        private const val CHANNEL_BG = "qunliao_bg"
        private const val GROUP_MSG = "com.zalrevik.qunliao.MSG"
        private const val NOTI_BG_ID = 1001
        private const val NOTI_MSG_ID = 1002
        private const val NOTI_SUMMARY_ID = 1003
        private const val NOTI_CONV_BASE = 2000   // 每会话独立通知 id 的起点
        private const val INTERVAL_MS = 30_000L
        private const val ALARM_MS = 10 * 60_000L           // 兜底闹钟间隔
        const val ACTION_POKE = "com.zalrevik.qunliao.POKE"

        // app 是否在前台：前台时不弹消息通知
        @Volatile var appForeground = false

        // 顶部横幅"实时"判定：SSE 连接是否活着。没活着一律"正在检查新消息"。
        @Volatile var sseConnected = false

        // 每会话独立通知 id + 未读计数。summary 靠 convCounts.size 推导。
        // 后台线程写、主线程读，用 ConcurrentHashMap。
        private val convNotiIds = ConcurrentHashMap<String, Int>()
        private val convCounts = ConcurrentHashMap<String, Int>()
        private val nextConvNotiId = AtomicInteger(NOTI_CONV_BASE)
        @Volatile private var lastConvId: String = ""         // summary 点击跳转用

        /**
         * This gives each conversation a stable id from 2000 upward in order of first message
         * (2000, 2001, …). A repeat message updates the same notification in place.
         */
        private fun convNotiId(convId: String): Int =
            convNotiIds.computeIfAbsent(convId) { nextConvNotiId.getAndIncrement() }

        fun start(ctx: Context) {
            if (!enabled(ctx)) return
            ctx.startForegroundService(Intent(ctx, NotifyService::class.java))
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, NotifyService::class.java)) }
            cancelAlarm(ctx)
        }

        private fun enabled(ctx: Context) =
            Prefs.notifyOn(ctx) && Prefs.token(ctx).isNotBlank()

        private fun canNotify(ctx: Context): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) return false
            return true
        }

        // 后台用：先尝试 startForegroundService 恢复循环，被拒就退化成
        // 单次轮询查一把，再排兜底闹钟——至少这次检查不丢。
        fun poke(ctx: Context) {
            if (!enabled(ctx)) return
            var started = false
            runCatching {
                start(ctx)
                started = true
            }.onFailure { Log.i(TAG, "后台拉不起前台服务，改用单次轮询", it) }
            // Runs the network poll on the caller's thread, and only when the foreground start
            // threw.
            if (!started) runCatching { pollOnce(ctx) }.onFailure { Log.w(TAG, "兜底轮询失败", it) }
            schedule(ctx)
        }

        // 兜底闹钟：非精确，Doze 下可能被推迟，能醒就行。
        fun schedule(ctx: Context) {
            if (!enabled(ctx)) return
            // Request code 1002 and the POKE action must match cancelAlarm exactly, or the cancel
            // will not find this alarm. FLAG_UPDATE_CURRENT keeps a single pending alarm.
            val pi = PendingIntent.getBroadcast(
                ctx, 1002,
                Intent(ctx, WakeReceiver::class.java).setAction(ACTION_POKE),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val am = ctx.getSystemService(AlarmManager::class.java)
            runCatching {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_MS, pi)
            }.onFailure { Log.w(TAG, "排兜底闹钟失败", it) }
        }

        private fun cancelAlarm(ctx: Context) {
            // Must build the same PendingIntent as schedule (code 1002, same action) for cancel to
            // match.
            val pi = PendingIntent.getBroadcast(
                ctx, 1002,
                Intent(ctx, WakeReceiver::class.java).setAction(ACTION_POKE),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            runCatching { ctx.getSystemService(AlarmManager::class.java).cancel(pi) }
        }

        // 清掉所有消息通知（轮询汇总 + 每会话 child + summary）并重置计数，
        // 前台通知原地刷回默认文字。
        fun clearMessage(ctx: Context) {
            val mgr = ctx.getSystemService(NotificationManager::class.java)
            runCatching { mgr.cancel(NOTI_MSG_ID) }
            // 逐个 cancel 每会话 child 通知
            convCounts.keys.forEach { cid ->
                runCatching { mgr.cancel(convNotiId(cid)) }
            }
            runCatching { mgr.cancel(NOTI_SUMMARY_ID) }
            convCounts.clear()
            convNotiIds.clear()
            // The ids restart at 2000 only after every child notification has been cancelled
            // above, so no stale one keeps a reused id.
            nextConvNotiId.set(NOTI_CONV_BASE)
            lastConvId = ""
            runCatching {
                mgr.notify(NOTI_BG_ID, bgNotification(ctx, "正在检查新消息"))
            }
        }

        // 单次拉会话列表，按 unread 汇总 → 更新守护通知。
        // 同步阻塞，别在主线程调用。
        fun pollOnce(ctx: Context) {
            val token = Prefs.token(ctx)
            if (token.isBlank()) return
            val base = Prefs.url(ctx)
            val conn = (URL("$base/api/conversations").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("x-session", token)
                connectTimeout = 8_000
                readTimeout = 8_000
            }
            try {
                if (conn.responseCode != 200) {
                    Log.d(TAG, "轮询返回 ${conn.responseCode}")
                    return
                }
                val txt = conn.inputStream.bufferedReader().use { it.readText() }
                val convs = JSONObject(txt).optJSONArray("conversations") ?: return
                var total = 0
                var firstUnreadConvId = ""   // 点通知跳该会话
                val lines = mutableListOf<String>()
                for (i in 0 until convs.length()) {
                    val c = convs.optJSONObject(i) ?: continue
                    val u = c.optInt("unread", 0)
                    if (u > 0) {
                        total += u
                        // A tap opens the first conversation in server order that has unread
                        // messages.
                        if (firstUnreadConvId.isEmpty()) firstUnreadConvId = c.optString("id")
                        val name = c.optString("name", "会话")
                        val last = c.optJSONObject("last")
                        val preview = last?.optString("text").orEmpty()
                            .ifBlank { if (last?.optBoolean("hasFiles") == true) "[文件]" else "" }
                        lines += "$name：$preview"
                    }
                }
                // 未读总数比上一轮多时才弹；app 开着或 SSE 在线时不弹
                val lastU = Prefs.lastUnread(ctx)
                // This only notifies on a rise. With 3 last time and 5 now it notifies; with 2 now
                // it stays silent. SSE being up suppresses this so the same messages are not
                // announced twice.
                if (total > lastU && lines.isNotEmpty() &&
                    !appForeground && !sseConnected && canNotify(ctx)
                ) sendMessageNotification(ctx, total, lines, firstUnreadConvId)

                // Stored even when nothing was shown, so a drop lowers the baseline. Going from 2
                // back to 3 then counts as a rise.
                Prefs.setLastUnread(ctx, total)
                // 刷新前台通知上的未读数
                ctx.getSystemService(NotificationManager::class.java)
                    .notify(NOTI_BG_ID, bgNotification(ctx, "未读 $total 条"))
            } finally {
                conn.disconnect()
            }
        }

        private fun ensureChannels(ctx: Context) {
            val mgr = ctx.getSystemService(NotificationManager::class.java)
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_MSG, ctx.getString(R.string.channel_msg_name), NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "群聊新消息提醒" }
            )
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_BG, ctx.getString(R.string.channel_bg_name), NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "保持连接以便收到新消息" }
            )
        }

        // convId 放在 extra 里，点通知进 app 直达对话；reqCode 区分不同通知的
        // PendingIntent，避免互相覆盖 extras。
        private fun contentIntent(ctx: Context, convId: String, reqCode: Int): PendingIntent {
            val open = Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            if (convId.isNotEmpty()) open.putExtra("convId", convId)
            return PendingIntent.getActivity(
                ctx, reqCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        private fun bgNotification(ctx: Context, text: String): Notification =
            Notification.Builder(ctx, CHANNEL_BG)
                .setContentTitle("群聊后台运行中")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent(ctx, "", NOTI_BG_ID))
                .setOngoing(true)
                .build()

        private fun sendMessageNotification(ctx: Context, total: Int, lines: List<String>, convId: String) {
            val title = "$total 条新消息"
            val style = Notification.InboxStyle().setBigContentTitle(title)
            lines.take(5).forEach { style.addLine(it) }
            // With 7 conversations, 5 lines are shown and the summary reads "还有 2 个会话…".
            if (lines.size > 5) style.setSummaryText("还有 ${lines.size - 5} 个会话…")
            val n = Notification.Builder(ctx, CHANNEL_MSG)
                .setContentTitle(title)
                .setContentText(lines.first())
                .setStyle(style)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent(ctx, convId, NOTI_MSG_ID))
                .setAutoCancel(true)
                .build()
            ctx.getSystemService(NotificationManager::class.java).notify(NOTI_MSG_ID, n)
        }
    }
}
