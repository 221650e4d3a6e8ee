/*
 * Exercises hold-to-talk through the JavaScript bridge with a Stub server and the user 甲's token.
 * The tests act as the microphone by writing into the recorder's file and moving the main-looper
 * clock forward. The page's results are read from the last qlVoiceResult script, and uploads are
 * checked by fetching them back from the server.
 */
package com.zalrevik.qunliao

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import java.io.File
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val stub = Stub().also { it.use(ctx) }
    private val a = stub.login("甲")
    /**
     * Permission is granted before setup, so the onResume arm already has it.
     */
    private val ctl = Robolectric.buildActivity(MainActivity::class.java).also {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }.setup()
    private val wv = webViewOf(ctl.get())
    /**
     * setToken also hands the token to the recorder for its upload.
     */
    private val bridge = (shadowOf(wv).getJavascriptInterface("QunliaoApp") as MainActivity.Bridge).apply { setToken(a) }
    private val sound = ByteArray(3000) { it.toByte() }

    @After fun done() = stub.stop()

    // 扮演麦克风：往录音器打开的那个文件里写字节，再把时钟往前拨
    private fun speak(ms: Long): File {
        // Reaches private fields by reflection: the activity's voice, then that recorder's file.
        val rec = MainActivity::class.java.getDeclaredField("voice").apply { isAccessible = true }.get(ctl.get())
        val f = VoiceRecorder::class.java.getDeclaredField("file").apply { isAccessible = true }.get(rec) as File
        f.writeBytes(sound)
        // Advancing the main-looper clock sets the recorded length; 1500 ms here becomes durMs
        // 1500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        return f
    }

    private fun pageGot(): JSONObject {
        // Waits until the result script carries an "ok" field; the error results these tests read
        // also carry it.
        waitFor { shadowOf(wv).lastEvaluatedJavascript?.contains("\"ok\"") == true }
        // Strips the qlVoiceResult( wrapper to leave the JSON argument.
        return JSONObject(shadowOf(wv).lastEvaluatedJavascript.substringAfter("qlVoiceResult(").removeSuffix(")"))
    }

    /**
     * Null when the server has no such file.
     */
    private fun uploaded(id: String) = runCatching { URL("${stub.base}/api/file?id=$id&s=$a").readBytes() }.getOrNull()

    @Test fun holdToTalkUploadsAndHandsFileIdToPage() {
        bridge.voiceStart()
        speak(1500)
        assertEquals("""{"pending":true,"durMs":1500}""", bridge.voiceStop())
        val r = pageGot()
        assertTrue(r.getBoolean("ok"))
        assertArrayEquals(sound, uploaded(r.getString("fileId")))
    }

    @Test fun tooShortIsDroppedUnuploaded() {
        bridge.voiceStart()
        // 800 ms is rejected as too short: the file is deleted and id f1 is not on the server.
        val f = speak(800)
        assertEquals("说话时间太短", JSONObject(bridge.voiceStop()).getString("err"))
        assertFalse(f.exists())
        assertEquals(null, uploaded("f1"))
    }

    @Test fun serverRefusalReachesPage() {
        // A bad token makes the upload fail with HTTP 401, and that error reaches the page.
        bridge.setToken("bad")
        bridge.voiceStart()
        speak(1500)
        bridge.voiceStop()
        assertTrue(pageGot().getString("err").startsWith("上传失败（HTTP 401）"))
    }

    @Test fun noMicrophonePermissionGivesErrorAndNoRecording() {
        shadowOf(ctx).denyPermissions(Manifest.permission.RECORD_AUDIO)
        bridge.voiceStart()
        val ask = shadowOf(ctl.get()).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions.single())
        @Suppress("DEPRECATION")
        ctl.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(pageGot().getString("err").startsWith("没有麦克风权限"))
        assertTrue(JSONObject(bridge.voiceStop()).getString("err").startsWith("没有在录音"))
    }

    @Test fun goingToBackgroundAbortsRecording() {
        bridge.voiceStart()
        val f = speak(1500)
        // Going to the background deletes the recording, uploads nothing, and makes the next
        // voiceStop report the abort.
        ctl.pause().stop()
        assertFalse(f.exists())
        assertTrue(JSONObject(bridge.voiceStop()).getString("err").contains("已被切后台中止"))
        assertEquals(null, uploaded("f1"))
    }
}
