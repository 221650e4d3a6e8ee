/*
 * Keeps the app's settings in one private SharedPreferences file, with a getter and a setter for
 * each key. Each getter opens the file through sp and falls back to a default when its key is
 * absent, and each setter saves with apply. The address read by url is also the reference for
 * isInternal, which compares origins built by originOf.
 */
package com.zalrevik.qunliao

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import java.util.UUID

// 本地偏好存储
object Prefs {
    private const val FILE = "qunliao"
    private const val K_URL = "base_url"
    private const val K_TOKEN = "token"
    private const val K_NOTIFY = "notify"
    private const val K_LAST_UNREAD = "last_unread"
    private const val K_SHELL_VER = "shell_ver"
    private const val K_DEVICE_ID = "device_id"   // 首次使用时随机生成的设备ID
    private const val K_UPD_CHECK = "update_check_at" // 上次检查更新的时间戳
    private const val K_UPD_HINT = "update_hint"
    private const val K_NOTIF_ASKED = "notif_asked"      // 是否已请求过通知权限

    const val DEFAULT_URL = "https://chat.example"

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun url(ctx: Context): String =
        (sp(ctx).getString(K_URL, DEFAULT_URL) ?: DEFAULT_URL).trim().trimEnd('/').ifEmpty { DEFAULT_URL }

    /**
     * Input that is blank after trimming is ignored rather than stored, so the previous address
     * stays in place.
     */
    fun setUrl(ctx: Context, v: String) {
        val t = v.trim().trimEnd('/')
        if (t.isNotEmpty()) sp(ctx).edit().putString(K_URL, t).apply()
    }

    fun token(ctx: Context): String = sp(ctx).getString(K_TOKEN, "") ?: ""
    fun setToken(ctx: Context, v: String) { sp(ctx).edit().putString(K_TOKEN, v).apply() }

    fun notifyOn(ctx: Context): Boolean = sp(ctx).getBoolean(K_NOTIFY, true)
    fun setNotify(ctx: Context, v: Boolean) { sp(ctx).edit().putBoolean(K_NOTIFY, v).apply() }

    fun lastUnread(ctx: Context): Int = sp(ctx).getInt(K_LAST_UNREAD, 0)
    fun setLastUnread(ctx: Context, v: Int) { sp(ctx).edit().putInt(K_LAST_UNREAD, v).apply() }

    fun shellVer(ctx: Context): String = sp(ctx).getString(K_SHELL_VER, "") ?: ""
    fun setShellVer(ctx: Context, v: String) { sp(ctx).edit().putString(K_SHELL_VER, v).apply() }

    // 由 URL 取主机名；取不到返回 ""
    fun hostOf(url: String): String = try { Uri.parse(url).host ?: "" } catch (_: Throwable) { "" }

    // 规范化 origin（scheme://host:port，小写）；取不到返回 ""
    fun originOf(url: String): String = try {
        val u = Uri.parse(url)
        val sc = (u.scheme ?: "").lowercase()
        val h = (u.host ?: "").lowercase()
        if (sc.isEmpty() || h.isEmpty()) "" else {
            val p = if (u.port >= 0) u.port else if (sc == "https") 443 else if (sc == "http") 80 else -1
            if (p < 0) "" else "$sc://$h:$p"
        }
    } catch (_: Throwable) { "" }

    // 链接是否与当前服务器地址同源
    fun isInternal(ctx: Context, u: String): Boolean {
        // Despite its name, host holds the full origin. A link whose origin is "" is never
        // internal, even when the stored address also yields "".
        val host = originOf(u)
        return host.isNotEmpty() && host == originOf(url(ctx))
    }

    // 随机设备ID：已存在则沿用，否则生成 UUID 并保存
    fun deviceId(ctx: Context): String {
        // A stored value that is only whitespace counts as absent and is replaced by a new UUID,
        // which later calls then reuse.
        val cur = (sp(ctx).getString(K_DEVICE_ID, "") ?: "").trim()
        if (cur.isNotEmpty()) return cur
        val id = UUID.randomUUID().toString()
        sp(ctx).edit().putString(K_DEVICE_ID, id).apply()
        return id
    }

    // 上次检查更新的时间戳
    fun lastUpdateCheck(ctx: Context): Long = sp(ctx).getLong(K_UPD_CHECK, 0L)
    fun setLastUpdateCheck(ctx: Context, v: Long) { sp(ctx).edit().putLong(K_UPD_CHECK, v).apply() }

    fun updateHint(ctx: Context): String = sp(ctx).getString(K_UPD_HINT, "") ?: ""
    fun setUpdateHint(ctx: Context, v: String) { sp(ctx).edit().putString(K_UPD_HINT, v).apply() }

    // 是否已请求过通知权限
    fun notifAsked(ctx: Context): Boolean = sp(ctx).getBoolean(K_NOTIF_ASKED, false)
    fun setNotifAsked(ctx: Context, v: Boolean) { sp(ctx).edit().putBoolean(K_NOTIF_ASKED, v).apply() }

    // 系统 ANDROID_ID；取不到时返回""
    fun androidId(ctx: Context): String = try {
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    } catch (_: Throwable) { "" }
}
