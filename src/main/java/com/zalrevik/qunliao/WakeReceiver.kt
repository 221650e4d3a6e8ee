/*
 * Reacts to boot and quick-boot actions, or to the app's own POKE action, by calling
 * NotifyService.poke. Any other action, or a missing one, is ignored, and an exception thrown by
 * poke is logged rather than propagated.
 */
package com.zalrevik.qunliao

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

// 开机/重启或收到 POKE 广播时恢复后台提醒
class WakeReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val act = intent.action ?: return
        if (act != Intent.ACTION_BOOT_COMPLETED &&
            act != "android.intent.action.QUICKBOOT_POWERON" &&
            act != "com.htc.intent.action.QUICKBOOT_POWERON" &&
            act != "com.zalrevik.qunliao.POKE") return
        Log.i(TAG, "$act，恢复后台提醒")
        runCatching { NotifyService.poke(ctx) }.onFailure { Log.w(TAG, "", it) }
    }

    private companion object { const val TAG = "QunliaoWake" }
}
