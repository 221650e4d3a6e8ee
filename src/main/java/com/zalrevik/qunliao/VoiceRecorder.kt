/*
 * Records mono AAC audio into an m4a file while the user holds a button, then POSTs that file to
 * the server's /api/upload endpoint on one background thread and reports the outcome as a JSON
 * string through onResult. All recorder state (mr, file, recording, armed) is changed on the main
 * looper, and public entry points re-post themselves there when called from another thread. The
 * usual cycle is: arm() prepares a recorder, start() takes it over, stopPending() stops it and
 * either drops a short clip or hands the file to startUpload, and finishing the upload calls
 * rearmSoon to prepare the next recorder. Reaching MAX_MS triggers autoStopAndUpload instead, and
 * its result is also kept in cachedResult for a later stopPending. After destroy(), calls return
 * early and no results are delivered.
 */
package com.zalrevik.qunliao

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * 按住说话：录音（AAC 单声道 m4a）→ 后台上传到 /api/upload → 结果 JSON 经 onResult 回传。
 *
 *   - 录音器的 start/stop 都在主线程做；上传在单线程池 pool 上跑。
 *   - 松手后先预置一个已 prepare 的录音器，下次按下只需 start()。
 */
class VoiceRecorder(
    private val ctx: Context,
    // 录音结果（成功/失败的 JSON 字符串）回传给调用方
    private val onResult: (String) -> Unit
) {
    private val TAG = "QunLiaoRec"

    // 只查权限，不弹框；查询本身出错按没有权限处理
    fun hasPermission(): Boolean {
        return try {
            ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        } catch (t: Throwable) {
            Log.w(TAG, "读录音权限失败，按没有处理", t)
            false
        }
    }

    /**
     * Reports the missing permission through onResult without checking it again; this does nothing
     * once destroyed.
     */
    fun notifyDenied() {
        if (!destroyed) deliverNow(errJson("没有麦克风权限，语音输入用不了：到「系统设置 → 应用 → 群聊 → 权限」里开麦克风"))
    }

    // 单线程后台池：上传排队执行，一次只占一个后台线程
    private val pool: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Every recorder start, stop and release goes through this handler, so the non-volatile
     * recorder fields are only changed on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set once by destroy(); checked at the top of most public methods and in deliverNow, so
     * nothing reaches onResult afterwards.
     */
    private var destroyed = false

    // 正在录的录音器、文件与起始时刻（时长按 elapsedRealtime 算）
    private var recording = false
    /**
     * Taken from elapsedRealtime, so changing the wall clock during a recording does not change
     * the computed duration.
     */
    private var startedAt = 0L
    private var mr: MediaRecorder? = null
    private var file: File? = null

    // 预置录音器：已 prepare 但没 start，按下时只需 start()
    private var armed: MediaRecorder? = null
    private var armedFile: File? = null

    // 后台正在进行的上传数
    private val uploading = AtomicInteger(0)

    fun isRecording(): Boolean = recording

    // 鉴权令牌只存内存
    @Volatile private var token = ""
    /**
     * A null argument clears the token; an empty token means uploadBlocking sends no x-session
     * header at all.
     */
    fun setAuth(t: String?) {
        token = (t ?: "").trim().take(4096)
        Log.i(TAG, "已收到网页令牌（长度=${token.length}，只存内存不落盘）")
    }

    // 录够 MAX_MS 时由 MediaRecorder 回调，自动停并上传
    private val maxDurListener = MediaRecorder.OnInfoListener { _, what, _ ->
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            // The 60 seconds in this log matches MAX_MS = 60000 passed to setMaxDuration.
            Log.i(TAG, "录满 60 秒 → 自动停并发送")
            // 回调线程不固定，统一送主线程执行 stop/上传
            main.post { autoStopAndUpload() }
        }
    }

    // 按下：有预置录音器就直接 start（快路径），否则或失败时现场 new + prepare + start（慢路径）。
    // 不在主线程时转主线程异步执行并返回 true。
    fun start(): Boolean {
        if (destroyed) return false
        // Off the main thread this returns true before anything has happened, so a later failure
        // shows up only as an error JSON through onResult.
        if (!isOnMain) { main.post { start() }; return true }
        if (recording) { Log.i(TAG, "已经在录，忽略重复 start"); return true }
        if (!hasPermission()) {
            Log.w(TAG, "开始录音被拒：没有麦克风权限")
            deliverNow(errJson("没有麦克风权限，语音输入用不了（到系统设置里给「群聊」开麦克风）"))
            return false
        }
        // 快路径：预置录音器直接 start
        val a = armed
        val af = armedFile
        if (a != null && af != null) {
            // The armed slot is emptied before start(), so a recorder that fails here is released
            // and never offered again, and control falls through to the slow path.
            armed = null; armedFile = null
            try {
                a.start()
                mr = a; file = af
                startedAt = SystemClock.elapsedRealtime(); recording = true
                // Clears an older auto-stop result so a later stopPending cannot return it as the
                // outcome of this take.
                cachedResult = null
                Log.i(TAG, "开始录音（快路径：预置录音器直接 start）")
                return true
            } catch (t: Throwable) {
                Log.w(TAG, "预置录音器 start 失败 → 退回慢路径重建", t)
                runCatching { a.reset() }; runCatching { a.release() }; runCatching { af.delete() }
            }
        }
        // 慢路径：现场 new MediaRecorder + prepare + start
        var okSlow = false
        // runCatching also catches failures in newVoiceFile and newRecorder, and all of them end
        // in the onFailure handler below.
        runCatching {
            val f = newVoiceFile()
            val m = newRecorder()
            // prepare/start 失败就地重置、释放并删文件，再把异常抛给外层
            try {
                m.setOutputFile(f.absolutePath)
                m.setMaxDuration(MAX_MS)
                m.setOnInfoListener(maxDurListener)
                m.prepare(); m.start()
            } catch (e: Throwable) {
                runCatching { m.reset() }; runCatching { m.release() }
                runCatching { f.delete() }
                throw e
            }
            mr = m; file = f
            startedAt = SystemClock.elapsedRealtime(); recording = true
            cachedResult = null
            Log.i(TAG, "开始录音（慢路径：现场创建录音器）")
            okSlow = true
        }.onFailure { Log.w(TAG, "开始录音失败", it); safeRelease(); deliverNow(errJson("录音起不来：${it.message ?: "麦克风被占用"}")) }
        return okSlow
    }

    // 自动停后上传的结果，留给之后的 stopPending 取走
    @Volatile private var cachedResult: String? = null

    // 松手：停录并立即返回；不足 MIN_MS 只删不传，否则转后台上传并返回 pending。
    // 不在主线程时把停录送到主线程，最多等 2 秒。
    fun stopPending(): String {
        if (destroyed) return errJson("录音模块已经关闭了，重开一下 App 再试")
        if (isOnMain) {
            // Read before stopInternal clears the flag, so finishStop can tell a take that failed
            // to stop apart from a call made when nothing was recording.
            val wasRecording = recording
            return finishStop(stopInternal(), wasRecording)
        }
        val t0 = SystemClock.elapsedRealtime()

        val latch = CountDownLatch(1)
        var result: Pair<File, Long>? = null
        var wasRecording = false
        main.post {
            wasRecording = recording
            result = stopInternal()
            latch.countDown()
        }
        // An interrupted wait counts as a timeout because getOrDefault(false) turns the exception
        // into false.
        val ok = runCatching { latch.await(2000, TimeUnit.MILLISECONDS) }.getOrDefault(false)
        if (ok) Log.i(TAG, "stop 完成（MediaRecorder.stop 用了 ${SystemClock.elapsedRealtime() - t0}ms）")
        if (!ok) {
            Log.w(TAG, "停止录音超时（主线程 2 秒没回来）")
            return errJson("停止录音超时了，这条没发出去，再录一次试试")
        }
        return finishStop(result, wasRecording)
    }

    /**
     * Example: a 800 ms take is below MIN_MS (1000), so its file is deleted and the reply is "too
     * short"; a 1500 ms take is uploaded and the reply is {"pending":true,"durMs":1500}.
     */
    private fun finishStop(r: Pair<File, Long>?, wasRecording: Boolean): String {
        // The cache is cleared only when a real take just ended; otherwise it is kept so
        // noRecordingReply can still return an earlier auto-stop result.
        if (wasRecording) cachedResult = null
        if (r == null) {
            // A null result after recording means stop() threw or the file was empty, and the user
            // sees this as a too-short take.
            if (wasRecording) {
                rearmSoon()
                return errJson("说话时间太短")
            }
            return noRecordingReply()
        }
        val (f, dur) = r
        lastDurMs = dur
        if (dur < MIN_MS) {
            runCatching { f.delete() }
            rearmSoon()
            Log.i(TAG, "实际时长 ${dur}ms < ${MIN_MS}ms → 删临时文件、不上传")
            return errJson("说话时间太短")
        }
        startUpload(f, dur)
        return JSONObject().put("pending", true).put("durMs", dur).toString()
    }

    // 没在录时的回复：还在后台上传 → pending；有自动停留下的结果 → 取出来；都没有 → 报错
    @Volatile private var lastDurMs = 0L
    /**
     * A running upload takes priority and is reported as pending with lastDurMs; a cached
     * auto-stop result is returned once and then cleared.
     */
    private fun noRecordingReply(): String {
        if (uploading.get() > 0) return JSONObject().put("pending", true).put("durMs", lastDurMs).toString()
        val c = cachedResult; if (c != null) { cachedResult = null; return c }
        return errJson("没有在录音（可能太短、已取消或已被切后台中止）")
    }

    // 取消：停录、删临时文件、不上传，随后补一个预置录音器
    fun cancel(): Boolean {
        if (!isOnMain) { main.post { cancel() }; return true }
        Log.i(TAG, "取消录音（删临时文件、不上传）")
        // When nothing is recording, stopInternal returns null, so the only effect is clearing the
        // cache and scheduling rearm.
        stopInternal()?.first?.let { runCatching { it.delete() } }
        cachedResult = null
        rearmSoon(); return true
    }

    // 强制中止：停录、删文件、不上传，也不补预置录音器
    fun abort(reason: String) {
        if (destroyed) return
        if (!isOnMain) { main.post { abort(reason) }; return }
        // Returns early when there is no active take; unlike cancel, no new recorder is prepared,
        // so the next start uses the slow path unless arm() runs first.
        if (!recording && file == null) return
        Log.w(TAG, "强制中止录音（$reason）：停止并删文件，不上传")
        stopInternal()?.first?.let { runCatching { it.delete() } }
        cachedResult = null
    }

    // 释放资源，只执行一次；不在主线程时最多等主线程 800ms，然后停掉线程池
    fun destroy() {
        if (destroyed) return
        destroyed = true
        // The prepared recorder is released first, then any active take is stopped and its file
        // deleted.
        val steps: () -> Unit = {
            releaseArmed()
            stopInternal()?.first?.let { runCatching { it.delete() } }
            cachedResult = null
        }
        if (isOnMain) steps()
        else {
            val latch = CountDownLatch(1)
            main.post {
                runCatching { steps() }.onFailure { Log.w(TAG, "销毁录音器时出错", it) }
                latch.countDown()
            }
            // After 800 ms the method goes on even if the main thread has not run the steps; the
            // posted block still runs later.
            runCatching { latch.await(800, TimeUnit.MILLISECONDS) }
        }
        // Queued uploads are dropped and a running one is asked to stop; any result it still
        // produces is discarded by deliverNow because destroyed is already true.
        runCatching { pool.shutdownNow() }
    }

    private fun rearmSoon() {
        // Runs arm() on the main looper 120 ms later; arm() itself skips the work if it is
        // recording, uploading or already armed.
        main.postDelayed({ arm() }, 120L)
    }

    // 在主线程预置一个已 prepare、未 start 的录音器；失败就清理掉，下次按下走慢路径
    fun arm() {
        if (destroyed) return
        if (!isOnMain) { main.post { arm() }; return }
        // While an upload is running this returns early; the rearmSoon at the end of that upload
        // tries again.
        if (recording || uploading.get() > 0 || armed != null) return
        if (!hasPermission()) { Log.i(TAG, "预置录音器跳过：还没有麦克风权限"); return }
        var m: MediaRecorder? = null
        var f: File? = null
        try {
            val rec = newRecorder()
            m = rec
            val vf = newVoiceFile()
            f = vf
            rec.setOutputFile(vf.absolutePath); rec.setMaxDuration(MAX_MS)
            rec.setOnInfoListener(maxDurListener); rec.prepare()
            armed = rec; armedFile = vf
            Log.i(TAG, "预置录音器就绪（prepare 完成、未 start）→ 按下时只 start()")
        } catch (e: Throwable) {
            Log.w(TAG, "预置录音器失败（下次按下走慢路径）", e)
            releaseArmed()
            // Only the local recorder and file are cleaned up here, since armed and armedFile are
            // set only after prepare() succeeds.
            runCatching { m?.reset() }; runCatching { m?.release() }; runCatching { f?.delete() }
        }
    }

    private fun releaseArmed() {
        // The fields are cleared before reset and release, so start() never picks up a recorder
        // that has already been released.
        val a = armed; armed = null
        val af = armedFile; armedFile = null
        runCatching { a?.reset() }; runCatching { a?.release() }; runCatching { af?.delete() }
    }

    // 停录并收尾，返回 (文件, 毫秒)；没在录、stop 失败或文件为空时返回 null
    private fun stopInternal(): Pair<File, Long>? {
        if (!recording) return null
        recording = false
        // Clamped at zero so the duration is never negative.
        val durMs = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0)
        var f = file; file = null
        val m = mr; mr = null
        if (m != null) {
            try {
                m.stop()
            } catch (t: Throwable) {
                Log.w(TAG, "MediaRecorder.stop() 抛异常（通常=录得太短）", t)
                runCatching { f?.delete() }
                return null
            } finally {
                // The finally block runs on the early return too, so the recorder is reset and
                // released whether stop() worked or not.
                runCatching { m.reset() }; runCatching { m.release() }
            }
        }
        // A missing or zero-byte file counts as no recording, and callers get null.
        if (f != null && (!f.isFile || f.length() <= 0L)) f = null
        return if (f != null) { Log.i(TAG, "停止录音：${f.name} · ${durMs}ms · ${f.length()} 字节"); f to durMs } else null
    }

    /**
     * Touches only the active recorder; the file and the prepared recorder are left alone.
     */
    private fun safeRelease() {
        runCatching { mr?.reset() }
        runCatching { mr?.release() }
        mr = null
        recording = false
    }

    private val isOnMain: Boolean get() = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Android S and later use the context-taking constructor. At 32000 bps, a full 60000 ms take
     * holds about 60 × 32000 / 8 = 240000 bytes of audio.
     */
    private fun newRecorder(): MediaRecorder =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder())
            .apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)          // 单声道：人声够用，体积砍半
                setAudioSamplingRate(SAMPLE_RATE)
                setAudioEncodingBitRate(BITRATE)
            }

    // 录音文件放在 cache/voice 下；顺手清掉 6 小时前的残留文件
    private fun newVoiceFile(): File {
        val dir = File(ctx.cacheDir, "voice").apply { mkdirs() }
        // Any file older than 6 × 60 × 60 × 1000 = 21600000 ms is deleted, including leftovers
        // from earlier runs; the new file name uses the current millisecond time.
        dir.listFiles()?.forEach {
            if (System.currentTimeMillis() - it.lastModified() > 6 * 60 * 60 * 1000L) runCatching { it.delete() }
        }
        return File(dir, "voice_${System.currentTimeMillis()}.m4a")
    }

    // 在 pool 上上传，完成后删文件、回传结果并补一个预置录音器
    private fun startUpload(f: File, dur: Long) {
        // The counter goes up before execute so that arm() and noRecordingReply see the pending
        // upload at once; a rejected task brings it back down.
        uploading.incrementAndGet()
        lastDurMs = dur
        Log.i(TAG, "已停录 ${dur}ms → 立刻返回 pending，上传转到后台")
        try {
            pool.execute {
                val json = try {
                    uploadBlocking(f, dur)
                } catch (t: Throwable) {
                    errJson("上传失败：" + (t.message ?: "网络错误"))
                }
                runCatching { f.delete() }
                // The counter goes down before rearmSoon, so the delayed arm() passes its upload
                // check.
                uploading.decrementAndGet()
                Log.i(TAG, "后台上传结果：${brief(json)}")
                deliverNow(json)
                rearmSoon()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "上传线程池已关闭，这次上传放弃", t)
            uploading.decrementAndGet()
            runCatching { f.delete() }
        }
    }

    /**
     * 录满时长后自动停录并上传；结果除了回传，还存进 cachedResult 供之后的 stopPending 取走。
     */
    private fun autoStopAndUpload() {
        if (!isOnMain) { main.post { autoStopAndUpload() }; return }
        if (!recording) { Log.i(TAG, "自动停时其实已经不在录了，忽略"); return }
        val r = stopInternal()
        if (r == null) { deliverNow(errJson("说话时间太短")); rearmSoon(); return }
        val (f, dur) = r
        lastDurMs = dur
        if (dur < MIN_MS) { runCatching { f.delete() }; deliverNow(errJson("说话时间太短")); rearmSoon(); return }
        // This follows the same upload steps as startUpload, but here the result is also stored in
        // cachedResult before delivery.
        uploading.incrementAndGet()
        Log.i(TAG, "自动停（${dur}ms）→ 开始后台上传")
        try {
            pool.execute {
                val json = try {
                    uploadBlocking(f, dur)
                } catch (t: Throwable) {
                    errJson("上传失败：" + (t.message ?: "网络错误"))
                }
                runCatching { f.delete() }
                uploading.decrementAndGet()
                cachedResult = json
                Log.i(TAG, "自动停的后台上传结果：${brief(json)}")
                deliverNow(json); rearmSoon()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "上传线程池已关闭，自动停这次上传放弃", t)
            uploading.decrementAndGet()
            runCatching { f.delete() }
        }
    }

    // 把文件 POST 到 <服务器>/api/upload，带上令牌和网页 Cookie；返回结果 JSON，出错也返回错误 JSON
    private fun uploadBlocking(f: File, dur: Long): String {
        // Prefs.url and the URL constructor sit outside the try, so a malformed base throws to the
        // caller, whose catch turns it into an upload error JSON.
        val base = Prefs.url(ctx).trimEnd('/')
        val name = URLEncoder.encode(f.name, "UTF-8")
        val mime = URLEncoder.encode(MIME, "UTF-8")
        // The file name and MIME type travel as URL-encoded query parameters, and the request body
        // is the raw file bytes, not multipart.
        val url = URL("$base/api/upload?name=$name&mime=$mime")
        val size = f.length()
        Log.i(TAG, "开始上传：${f.name} · $size 字节 → $base/api/upload")
        var conn: HttpURLConnection? = null
        try {
            val c = url.openConnection() as HttpURLConnection
            conn = c
            c.requestMethod = "POST"
            c.doOutput = true
            c.connectTimeout = 8000
            c.readTimeout = 25000
            c.setRequestProperty("Content-Type", MIME)
            c.setRequestProperty("accept", "application/json")
            if (token.isNotEmpty()) c.setRequestProperty("x-session", token)
            // The WebView's cookies for the base address are attached, so the upload carries the
            // same session as the web page.
            val cookie = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull()
            if (!cookie.isNullOrEmpty()) c.setRequestProperty("Cookie", cookie)
            // Fixed-length streaming set to the file size lets the body be streamed rather than
            // buffered whole before sending.
            c.setFixedLengthStreamingMode(size)
            FileInputStream(f).use { input ->
                c.outputStream.use { out -> input.copyTo(out, 65536) }
            }
            val code = c.responseCode
            // Non-2xx responses read errorStream, which may be null; the body then becomes an
            // empty string.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Success needs all of these: a 2xx code, a JSON body, ok set to true, and a non-empty
            // file.id. Any other reply becomes an error JSON carrying at most 100 characters of
            // the body.
            if (code in 200..299) {
                val obj = runCatching { JSONObject(body) }.getOrNull()
                    ?: return errJson("上传回包不是 JSON")
                if (!obj.optBoolean("ok", false)) {
                    val err = obj.optString("error")
                    return errJson("上传被服务器拒绝：" + (if (err.isEmpty()) body.take(100) else err))
                }
                val fileId = obj.optJSONObject("file")?.optString("id") ?: ""
                if (fileId.isEmpty()) return errJson("上传成功但没拿到 fileId")
                val res = JSONObject().put("ok", true).put("fileId", fileId)
                    .put("durMs", dur).put("mime", MIME).put("size", size)
                Log.i(TAG, "上传成功：fileId=$fileId · ${dur}ms · $size 字节")
                return res.toString()
            }
            Log.w(TAG, "上传失败：HTTP $code")
            return errJson("上传失败（HTTP $code）" + (if (body.isNotBlank()) "：" + body.take(100) else ""))
        } catch (e: Throwable) {
            Log.w(TAG, "上传异常", e)
            return errJson("上传失败：" + (e.message ?: "网络错误"))
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * This runs on the calling thread, which is the pool thread for upload results, so onResult
     * must not assume the main thread; any exception it throws is logged and swallowed.
     */
    private fun deliverNow(json: String) {
        if (destroyed) return
        Log.i(TAG, "回传结果：${brief(json)}")
        runCatching { onResult(json) }.onFailure { Log.w(TAG, "回传录音结果失败", it) }
    }

    // 日志用的结果摘要
    private fun brief(json: String): String =
        runCatching {
            val o = JSONObject(json)
            if (o.optBoolean("ok", false))
                "ok fileId=${o.optString("fileId")} dur=${o.optLong("durMs")}ms size=${o.optLong("size")}"
            else
                "fail " + o.optString("err")
        }.getOrDefault("(解析失败)")

    /**
     * Every failure this class reports has this shape: {"ok":false,"err":msg}.
     */
    private fun errJson(msg: String): String =
        JSONObject().put("ok", false).put("err", msg).toString()

    /**
     * MAX_MS caps each take through setMaxDuration; MIN_MS is the shortest duration that gets
     * uploaded.
     */
    companion object {
        private const val BITRATE = 32000
        const val MAX_MS = 60000
        const val MIME = "audio/mp4"
        const val MIN_MS = 1000L
        private const val SAMPLE_RATE = 16000
    }
}
