package com.zalrevik.qunliao

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.Process
import android.util.Base64
import android.util.Log
import java.lang.ref.WeakReference

/**
 * 调试用：用 adb shell am broadcast 在 App 自身的 WebView 里跑 JS。
 *
 * 安全：接收器注册时要求发送方持有 DUMP 权限（adb shell 有，别的 App 拿不到），由系统把关；
 * onReceive 里的调用方 uid 在这里总是本 App 自己。脚本统一走 base64 传递。
 *
 * extras：js64 = base64 编码的 JS；tag = 结果前缀（默认 t）；native = clearhistory / canback。
 * 结果写到 logcat：`adb logcat -d -s QLProbe`（形如：t1 <结果>）。
 */
object DebugRun {
    private const val ACTION = "com.zalrevik.qunliao.DEBUG_EVAL"
    private const val TAG = "QLProbe"

    // MainActivity 的弱引用。
    @Volatile private var activityRef: WeakReference<MainActivity>? = null
    @Volatile private var registered: Boolean = false

    fun sdkHint(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Build.VERSION_CODES.TIRAMISU else 0

    /** 记下当前的 MainActivity（弱引用），接收器只在进程里注册一次（挂在 Application 上）。 */
    fun register(activity: MainActivity) {
        activityRef = WeakReference(activity)
        if (registered) return
        registered = true
        val app = activity.applicationContext
        if (sdkHint() >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(Receiver(), IntentFilter(ACTION), Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED)
        else app.registerReceiver(Receiver(), IntentFilter(ACTION), Manifest.permission.DUMP, null)
    }

    private class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action != ACTION) return
            val tag = intent.getStringExtra("tag")?.ifEmpty { "t" } ?: "t"
            // goAsync 让 JS 回调可以晚于 onReceive 返回后再 finish。
            val pending = runCatching { goAsync() }.getOrDefault(null)
            // 只允许 shell(2000) 与本 App 调用。
            val uid = Binder.getCallingUid()
            val ok = uid == 2000 || uid == Process.myUid()
            if (!ok) {
                Log.i(TAG, "拒绝：调用方 uid=$uid")
                // A rejected call still finishes the goAsync result, so the broadcast is not left
                // pending.
                runCatching { pending?.finish() }
                return
            }
            // Every path below ends in exactly one done call, which logs the tag-prefixed result
            // and releases the pending broadcast.
            fun done(r: String) { Log.i(TAG, "$tag $r"); runCatching { pending?.finish() } }
            val activity = activityRef?.get()
            if (activity == null) {
                done("ERR Activity 已不在（等界面回来再试）")
                return
            }
            // native 指令：直接调 MainActivity 的测试方法。
            val nat = intent.getStringExtra("native") ?: ""
            // A native command wins: when it is present, js64 is ignored.
            if (nat.isNotEmpty()) {
                when (nat) {
                    "clearhistory" -> done(activity.clearWebHistoryForTest())
                    "canback" -> done(activity.canGoBackForTest().toString())
                    else -> done("ERR 未知 native 指令：$nat")
                }
                return
            }
            // base64 解码 JS。
            val js64 = intent.getStringExtra("js64") ?: ""
            if (js64.isEmpty()) { done("ERR 空的 js64"); return }
            // Bad base64 is reported rather than thrown. Decoded bytes are read as UTF-8.
            val js = runCatching { String(Base64.decode(js64, Base64.DEFAULT)) }.getOrElse {
                done("ERR base64 解不开"); return
            }
            // Finishing waits for the JS callback. Newlines become spaces so each result stays on
            // one logcat line.
            activity.runJs(js) { r ->
                val line = r.replace('\n', ' ').replace('\r', ' ')
                done(line)
            }
        }
    }
}
