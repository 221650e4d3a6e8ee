/*
 * Decides which copy of one web page a WebView gets: the index.html bundled in the APK assets, or
 * a copy downloaded from the server, each identified by the first 16 hex digits of its SHA-1.
 * intercept answers page and a few static asset requests from local storage. syncFromServer asks
 * /api/version for the server's hash and only calls downloadAndSwap when it differs from the
 * active one; that method writes a .part file, checks its hash twice, renames it into place, then
 * records the hash. State shared by these methods: the downloaded file, the recorded hash in
 * shared preferences, and two in-memory caches that clearDownloaded and downloadAndSwap reset.
 */
package com.zalrevik.qunliao

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.json.JSONObject

object OfflinePage {

    private const val TAG = "QunLiao"

    private const val DIR      = "page"
    private const val NAME     = "index.html"
    private const val TMP      = "index.html.part"
    private const val ASSET_DIR = "www"

    /** 记下的上次运行时的 APK 版本号。 */
    private const val K_CODE = "page_code"

    /** 下载那份页面的内容哈希（sha1 前 16 位）。 */
    private const val K_VER  = "page_ver"

    /** 下载回来的页面大于这个就不收。 */
    private const val MAX_BYTES = 8L shl 20

    /** 页面小于这个就不当页面，当不可用。 */
    private const val MIN_BYTES = 1024L

    /**
     * The downloaded index.html, its .part temp file and any static override files served by
     * serveStatic all live in filesDir/page.
     */
    private fun baseDir(ctx: Context): File = File(ctx.filesDir, DIR)
    fun downloadedFile(ctx: Context): File = File(baseDir(ctx), NAME)
    private fun tmpFile(ctx: Context): File = File(baseDir(ctx), TMP)

    /**
     * The "qunliao_page" preferences hold both the recorded page hash and the last seen APK
     * version code.
     */
    private fun sp(ctx: Context) = ctx.getSharedPreferences("qunliao_page", Context.MODE_PRIVATE)
    /**
     * An empty string means no download is recorded; isDownloadedUsable treats it as unusable.
     */
    private fun ver(ctx: Context): String = sp(ctx).getString(K_VER, "") ?: ""
    private fun setVer(ctx: Context, v: String) = sp(ctx).edit().putString(K_VER, v).apply()

    // ============================ 哈希 ============================

    private fun hex(digest: ByteArray): String =
        digest.joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xff) }

    /** 读完一个流算它 sha1 前 16 位、顺带返回字节数。 */
    private fun sha1Hex16(ins: InputStream): Pair<String, Long> {
        // The result pairs the hash prefix with the byte count. The 20-byte digest becomes 40 hex
        // characters, of which the first 16 are kept.
        val md = MessageDigest.getInstance("SHA-1")
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            // Reading stops on -1 (end of stream) and also on a 0-byte read.
            val n = ins.read(buf); if (n <= 0) break
            total += n
            md.update(buf, 0, n)
        }
        val h = hex(md.digest())
        return h.take(16) to total
    }

    // ---- 缓存：包内那份的哈希 ----
    @Volatile
    private var bundledCache: String? = null

    /**
     * APK 里 assets/www/index.html 的哈希。读不出来时为空串。
     * 算一次后缓存在内存里。
     */
    fun bundledHash(ctx: Context): String {
        // Double-checked locking: the volatile field lets the fast path see a value published
        // inside the lock. A failed read caches "" as well, so the asset is not re-read until the
        // process restarts.
        bundledCache?.let { return it }
        synchronized(this) {
            bundledCache?.let { return it }
            val h = try {
                ctx.assets.open("$ASSET_DIR/$NAME").use { sha1Hex16(it).first }
            } catch (e: Throwable) {
                Log.w(TAG, "本地页面：APK 内置那份读不出来（${ASSET_DIR}/$NAME）", e)
                ""
            }
            bundledCache = h
            return h
        }
    }

    /**
     * 下载目录里那份能不能用：要有记下的哈希 [ver]、文件不太小，且内容哈希和记下的一致。
     *
     * 结果按「记下的哈希 + 文件大小 + 修改时间」缓存：文件不变就不重算。
     */
    @Volatile
    private var usableKey: String? = null
    @Volatile
    private var usableVal = false

    /**
     * Returns the cached verdict while the key is unchanged, otherwise re-hashes the whole file.
     */
    fun isDownloadedUsable(ctx: Context): Boolean {
        val f = downloadedFile(ctx)
        val v = ver(ctx)
        // Cheap checks come first so a missing file or missing record never costs a hash.
        if (v.isEmpty() || !f.isFile) return false
        if (f.length() < MIN_BYTES) return false
        // For example, hash h, 20480 bytes and modification time t give the key "h|20480|t". A
        // change to the recorded hash, the size or the mtime forces a rehash.
        val k = "$v|${f.length()}|${f.lastModified()}"
        if (k == usableKey) return usableVal
        val ok = try {
            // Any read error counts as unusable rather than propagating.
            FileInputStream(f).use { sha1Hex16(it).first == v }
        } catch (e: Throwable) {
            Log.w(TAG, "本地页面：下载那份读不出来，当不可用", e)
            false
        }
        // The verdict is stored before its key, so a reader that matches the key gets this verdict.
        usableVal = ok
        usableKey = k
        return ok
    }

    /**
     * 当前该用下载目录里那份吗？= 那份能过哈希校验，并且记下的哈希和包内那份不一样。
     */
    fun useDownloaded(ctx: Context): Boolean =
        isDownloadedUsable(ctx) && ver(ctx) != bundledHash(ctx)

    /** 现在生效的哈希：用下载那份就是它，否则是包内那份。 */
    fun activeVer(ctx: Context): String =
        if (useDownloaded(ctx)) ver(ctx) else bundledHash(ctx)

    /** 一句话说现在是哪份页面，写日志用。 */
    fun describe(ctx: Context): String {
        val f = downloadedFile(ctx)
        return if (useDownloaded(ctx)) {
            "【上次下载】那一份 · ${ver(ctx)} · ${f.length()} 字节"
        } else {
            // The size shown is what available() reports for the asset stream, or 0 if the asset
            // cannot be opened.
            val bsize = try {
                ctx.assets.open("$ASSET_DIR/$NAME").use { it.available().toLong() }
            } catch (_: Throwable) { 0L }
            // Explains in the log when a downloaded file exists but lost to the bundled copy.
            val why = if (f.isFile) "（下载目录里还有一份 ${ver(ctx).ifEmpty { "无版本记录" }}，未采用）"
                      else ""
            "【APK 内置】那一份 · ${bundledHash(ctx).ifEmpty { "（读不到）" }} · $bsize 字节$why"
        }
    }

    /**
     * 读出当前生效那份页面的全文：下载目录里那份，否则回落到 APK 包内。读不出或为空返回 null。
     */
    fun readActiveText(ctx: Context): String? {
        // Chooses the same source as serveDocument, so the text matches what the WebView is
        // served.
        val stream = try {
            if (useDownloaded(ctx)) {
                FileInputStream(downloadedFile(ctx))
            } else {
                ctx.assets.open("$ASSET_DIR/$NAME")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "本地页面：兜底读不出页面内容", e)
            return null
        }
        val out = try {
            stream.use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (e: Throwable) {
            Log.w(TAG, "本地页面：兜底读不出页面内容", e)
            return null
        }
        // Whitespace-only content is reported as null, just like a read failure.
        return out.ifBlank { null }
    }

    // ============================ 拦截 ============================

    /** 拦页面自带资源（走 APK 本地文件、离线也有）：path → 文件名。 */
    private val STATIC: Map<String, String> = mapOf(
        "/manifest.webmanifest" to "manifest.webmanifest",
        "/sw.js" to "sw.js",
        "/icon-512.png" to "icon-512.png",
        "/icon-192.png" to "icon-192.png",
        "/favicon.png" to "favicon.png",
    )

    /** 拦截到的静态文件的 MIME（下载目录和 assets 里同名文件共用）。 */
    private val STATIC_MIME: Map<String, String> = mapOf(
        "manifest.webmanifest" to "application/manifest+json",
        "sw.js" to "text/javascript",
        "icon-512.png" to "image/png",
        "icon-192.png" to "image/png",
        "favicon.png" to "image/png",
    )

    private fun log(msg: String) { Log.i(TAG, "本地页面：$msg") }

    /** 拦页面本身（""、/、/index.html）和页面自带资源，交给本地那份。命中返回 response，没命中 null。 */
    fun intercept(ctx: Context, req: WebResourceRequest): WebResourceResponse? {
        // Any null return hands the request back to the WebView, which then loads it from the
        // network.
        try {
            val url = req.url ?: return null
            val scheme = url.scheme?.lowercase(Locale.US) ?: return null
            if (scheme != "http" && scheme != "https") return null
            // Only URLs that Prefs.isInternal accepts for the configured server are handled
            // locally.
            if (!Prefs.isInternal(ctx, url.toString())) return null

            val base = runCatching { Uri.parse(Prefs.url(ctx)).path.orEmpty() }.getOrDefault("").trimEnd('/')
            val raw = url.path.orEmpty()
            val p = if (base.isNotEmpty() && raw.startsWith(base)) raw.removePrefix(base) else raw

            // Page paths are answered at once. Other paths go through the STATIC table, and paths
            // not listed there fall through to null.
            val name = when (p) {
                "", "/", "/index.html" -> return serveDocument(ctx)
                else -> STATIC[p]
            } ?: return null

            return serveStatic(ctx, name)
        } catch (e: Throwable) {
            Log.w(TAG, "本地页面：拦截出错，回落联网加载", e)
            return null
        }
    }

    /**
     * useDownloaded runs twice here, directly and inside describe. The usable-verdict cache keeps
     * the second call from re-hashing an unchanged file.
     */
    private fun serveDocument(ctx: Context): WebResourceResponse {
        val file = downloadedFile(ctx)
        val fromFile = useDownloaded(ctx)
        log("文档请求 → ${describe(ctx)}")
        val stream: InputStream = if (fromFile) FileInputStream(file)
                                  else ctx.assets.open("$ASSET_DIR/$NAME")
        // The no-store header asks the WebView not to keep this HTML, so a later swap of the
        // source is picked up.
        return WebResourceResponse("text/html", "utf-8", stream).apply {
            responseHeaders = mapOf("Cache-Control" to "no-store")
        }
    }

    private fun serveStatic(ctx: Context, name: String): WebResourceResponse? {
        // A non-empty file of the same name in the page directory takes precedence over the asset.
        // If neither exists, null lets the network serve it.
        val f = File(baseDir(ctx), name)
        val stream: InputStream = when {
            f.isFile && f.length() > 0L -> FileInputStream(f)
            else -> try { ctx.assets.open("$ASSET_DIR/$name") } catch (_: Throwable) { return null }
        }
        // Names missing from STATIC_MIME get a generic binary type, and no charset is given for
        // these responses.
        val mime = STATIC_MIME[name] ?: "application/octet-stream"
        return WebResourceResponse(mime, null, stream)
    }

    // ============================ 同步 ============================

    /**
     * 有没有新版？「先查、没新不下」：先 /api/version 看哈希，相同就收工；不同再流式下来：
     * 一边下一边写 .part、一边算 sha1，下完落盘后再查一次，对上哈希才 renameTo 换掉，
     * 对不上 / 下半道断 / 落盘读不对 = 不换，留着手头那份。
     *
     * 返回：这回有没有动过页面文件。
     */
    fun syncFromServer(ctx: Context): Boolean {
        val f = downloadedFile(ctx)
        // 下载目录里那份校验不过（或没版本记录）就先丢掉。
        if (f.isFile && !isDownloadedUsable(ctx)) {
            clearDownloaded(ctx)
            log("下载目录里那份校验不过（或没有版本记录），已丢掉 → 改用：${describe(ctx)}")
        }

        // 1) 服务器上有没有新版？没回（离线 / 老服务器没这接口）= 不动，拿手头这份。
        val cloud = fetchVersion(ctx)
        // Empty means the query failed or the server gave no usable hash; the current page stays.
        if (cloud.isEmpty()) {
            log("版本查询没结果（离线 / 老服务器），继续用：${describe(ctx)}")
            return false
        }
        if (cloud.length < 8) {
            log("版本串不像内容哈希（$cloud），忽略")
            return false
        }
        // Compares against the hash actually in use, whether that is the downloaded or the bundled
        // copy.
        val cur = activeVer(ctx)
        if (cloud == cur) {
            log("已是最新（$cur），用：${describe(ctx)}")
            return false
        }

        // 服务器那份就是包内那份：下载目录里还有一份就丢掉，不必再下。
        if (cloud == bundledHash(ctx)) {
            if (f.isFile) {
                clearDownloaded(ctx)
                log("服务器那份 == APK 内置那份（$cloud）→ 丢掉下载目录里那份（它已不是最新）")
                return true
            }
            log("服务器那份 == APK 内置那份（$cloud），不动")
            return false
        }

        // 2) 版本变了：下载服务器那份。
        log("服务器那份变了：本地生效 $cur → 服务器 $cloud，开始下载")
        return downloadAndSwap(ctx, cloud)
    }

    /**
     * 把 /api/page 的页面下载成本地那一份：直写 .part、同步算哈希、落盘后再校验，
     * 再 renameTo 换掉下载那份；任何失败（断网 / 坏包 / 对不上 / 落盘读不对）= 不换，留手头那份。
     */
    private fun downloadAndSwap(ctx: Context, expect: String): Boolean {
        val dir = baseDir(ctx)
        // Without the directory, the .part file could not be created.
        if (!dir.isDirectory && !dir.mkdirs()) {
            log("建目录失败：${dir.absolutePath}，保留本地那份")
            return false
        }
        val tmp = tmpFile(ctx)
        val dst = downloadedFile(ctx)
        var conn: HttpURLConnection? = null
        return try {
            // The connection waits 8 s to connect and up to 15 s between reads.
            val c = (URL(Prefs.url(ctx) + "/api/page").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 15000
                useCaches = false
                instanceFollowRedirects = true
                setRequestProperty("cache-control", "no-cache")
                setRequestProperty("accept", "text/plain,text/html,application/xhtml+xml")
                // 要原样字节，方便对哈希。
                setRequestProperty("accept-encoding", "identity")
            }
            conn = c
            // Each early return still runs the finally block, which disconnects and deletes the
            // .part file.
            val code = c.responseCode
            if (code != 200) {
                log("下载页面 HTTP $code，保留本地那份")
                return false
            }
            // 只收网页或纯文本；完整性靠字节数 + 哈希。
            val ct = c.contentType ?: ""
            if (!ct.contains("html", true) && !ct.contains("text/plain", true)) {
                log("下载回来的不是网页（$ct），保留本地那份")
                return false
            }
            // 服务器仍回 gzip 时先解压，哈希按解压后的内容算。
            val enc = (c.getHeaderField("content-encoding") ?: "").lowercase(Locale.ROOT)
            // This only logs; the decompression itself happens when the read stream is chosen
            // below.
            if (enc.contains("gzip")) {
                log("响应还是 gzip（$enc）→ 先解压再算哈希 ✓")
            }
            // 写 .part 的同时算 sha1 + 记字节数。
            val md = MessageDigest.getInstance("SHA-1")
            var total = 0L
            FileOutputStream(tmp).use { fos ->
                val rawIns = c.inputStream
                (if (enc.contains("gzip")) GZIPInputStream(rawIns) else rawIns).use { ins ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = ins.read(buf)
                        if (n <= 0) break
                        total += n
                        // The cap is 8 shl 20 = 8,388,608 bytes, counted after any decompression.
                        // The return happens inside use, so both streams close before finally
                        // deletes the partial file.
                        if (total > MAX_BYTES) {
                            log("页面超过 ${MAX_BYTES shr 20}MB，不当页面收，保留本地那份")
                            return false
                        }
                        md.update(buf, 0, n)
                        fos.write(buf, 0, n)
                    }
                }
                // Flushing and syncing the descriptor puts the bytes on storage before the file is
                // re-hashed and renamed.
                fos.flush(); fos.fd.sync()
            }
            if (total < MIN_BYTES) {
                log("下载回来只有 $total 字节，太小，不当页面收")
                return false
            }
            // 1) 哈希得对上 /api/version 报的那个
            val h = hex(md.digest()).take(16)
            if (h != expect) {
                log("哈希不符（下载 $total 字节 · sha1=$h ≠ 服务器 $expect），保留本地那份")
                return false
            }
            // 2) 落盘后从文件再算一遍哈希
            val onDisk = FileInputStream(tmp).use { sha1Hex16(it).first }
            if (onDisk != expect) {
                log("落盘复核不过（$onDisk），保留本地那份")
                return false
            }
            if (!tmp.renameTo(dst)) {
                log("替换失败（rename 不动），保留本地那份")
                return false
            }
            // The hash is recorded only after the rename succeeds, so the recorded hash is updated
            // only once the new file is in place.
            setVer(ctx, expect)
            usableKey = null // 判用缓存清一下，下次按新文件重算
            log("已启用新下载的那份：$expect（$total 字节）")
            true
        } catch (e: Throwable) {
            log("下载失败：${e.message}，保留本地那份")
            false
        } finally {
            try { conn?.disconnect() } catch (_: Throwable) {}
            // After a successful rename the .part file no longer exists; on any other path it is
            // removed here.
            if (tmp.isFile) runCatching { tmp.delete() }
        }
    }

    /**
     * 问服务端 /api/version 当前页面的哈希。查不到 / 解析不出 v 就当 ""。
     */
    fun fetchVersion(ctx: Context): String {
        // Expects a JSON body with a true "ok" field and the hash in "v". Any exception, including
        // a JSON parse failure, ends as "".
        return runCatching {
            val conn = (URL(Prefs.url(ctx) + "/api/version").openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 5000
                useCaches = false
                setRequestProperty("cache-control", "no-cache")
                setRequestProperty("accept", "application/json")
                setRequestProperty("accept-encoding", "identity")
            }
            // 只读开头最多 512 个字符。
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use {
                val buf = CharArray(512)
                // Only the characters returned by this single read, at most 512, are parsed.
                val n = it.read(buf)
                if (n <= 0) "" else String(buf, 0, n)
            }
            if (conn.responseCode != 200) return@runCatching ""
            val o = JSONObject(body)
            // A response without "ok": true is treated the same as no answer.
            if (!o.optBoolean("ok", false)) return@runCatching ""
            o.optString("v", "").trim()
        }.getOrElse {
            Log.i(TAG, "本地页面：版本查询拿不到（忽略）${it.message}")
            ""
        }
    }

    /**
     * 启动自愈：下载目录里那份可疑时丢掉，改用包内那份。
     *
     *  · 记下的 ver 没有 → 来历不明，不可信；
     *  · 记下的哈希 == 包内那份 → 和包内重复，没必要留。
     *
     * 返回修了啥（给日志看），空 = 没动。
     */
    fun selfHealAtStartup(ctx: Context): String {
        // With no downloaded file, there is nothing to heal.
        if (!downloadedFile(ctx).isFile) return ""
        val recorded = ver(ctx)
        val bundled = bundledHash(ctx)
        val why = when {
            recorded.isEmpty() -> "它没有版本记录"
            // The non-empty check keeps an unreadable bundled asset ("") from ever counting as a
            // match.
            bundled.isNotEmpty() && recorded == bundled -> "它和包内那份是同一份（${recorded.take(8)}）"
            else -> return ""
        }
        clearDownloaded(ctx)
        val msg = "启动自愈：下载目录里那份已清掉（$why）→ 改用包内那份 ${bundled.ifEmpty { "（读不到）" }}"
        log(msg)
        return msg
    }

    // ============================ APK 升级 ============================

    /** 当前 APK 版本号跟记下的不一样 → 记下新版本号并返回 true（该清一次 WebView 的 HTTP 缓存）。 */
    fun noteAppVersion(ctx: Context): Boolean {
        // The default 0 makes the first launch report a change unless VERSION_CODE is itself 0.
        val saved = sp(ctx).getInt(K_CODE, 0)
        val code = BuildConfig.VERSION_CODE
        if (saved == code) return false
        sp(ctx).edit().putInt(K_CODE, code).apply()
        log("APK 版本变化（v$saved → v$code）：本次会清一次 WebView 的 HTTP 缓存（防旧页面残影）")
        return true
    }

    /**
     * Deletes both the page and its temp file, clears the recorded hash, and resets the usable
     * cache so the next check recomputes.
     */
    private fun clearDownloaded(ctx: Context) {
        downloadedFile(ctx).delete()
        tmpFile(ctx).delete()
        setVer(ctx, "")
        usableKey = null
    }
}
