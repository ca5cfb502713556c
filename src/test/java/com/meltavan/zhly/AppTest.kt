package com.meltavan.zhly

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.nfc.NfcAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.content.pm.PackageManager
import android.os.Looper
import com.meltavan.tool.cache.HAS_FACE
import com.meltavan.tool.cache.HAS_INIT_APP
import com.meltavan.tool.cache.save
import com.meltavan.tool.cache.saveSPBoolean
import com.meltavan.tool.http.Http
import com.meltavan.zhly.camera2.cyryzps
import com.meltavan.zhly.camera2.needPasswordLogin
import com.meltavan.zhly.camera2.updatetime
import com.meltavan.zhly.camera2.zjzps
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.utils.BitmapUtil
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import standin.BackendServer
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.sin

/** The app under Robolectric, beside the backend stand-in; the host set-up a device would give. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    companion object {
        /**
         * One backend serves every test. Port 0 takes a free port at first use.
         */
        val server: BackendServer by lazy { BackendServer.start(0) }
    }

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        // Clears the data and calls left by the last test.
        server.reset()
        // Every endpoint getter reads BASE_URL, so all requests reach this server.
        BASE_URL = server.base()
        // Grants every permission the manifest asks for, so signPermissions finds none missing.
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions!!)
        // Every sound reads as 10 ms long with no preparation delay, so playAudio can prepare and
        // play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10, 0) }
        // These globals outlive a test in the same process, so each is reset here.
        needPasswordLogin = false
        cyryzps.clear()
        zjzps.clear()
        updatetime = ""
        user = User()
        locale = ""
    }

    /** The stand-in's account, as a login leaves it. */
    fun logIn(hylx: String = "0") {
        // hylx defaults to "0"; the other fields are fixed test values.
        user = User(lvmc = "春风旅馆", lvbm = "LG0001", phone = "13800000000", appdqrq = "2030-12-31", hylx = hylx)
    }

    /** Saves a login as a former run would have, with the employee photo on the server: the start logs in by itself. */
    fun savedLogin(photo: String) {
        save("13800000000", app, "user")
        save("123456", app, "pwd")
        saveSPBoolean(true, app, HAS_FACE)
        saveSPBoolean(true, app, HAS_INIT_APP)
        // Appends to the server's photos array as a zpxx entry.
        server.data.getJSONArray("photos").put(JSONObject().put("zpxx", photo))
    }

    fun LoginActivity.enter(phone: String, password: String, agree: Boolean) {
        findViewById<EditText>(R.id.login_phone_et).setText(phone)
        findViewById<EditText>(R.id.login_pwd_et).setText(password)
        findViewById<CheckBox>(R.id.login_check_agreement).isChecked = agree
        findViewById<TextView>(R.id.login_enter).performClick()
    }

    /** Test faces: kind 0, 1 and 2 are grey waves across, down and aslant, which do not correlate. */
    fun grey(kind: Int, u: Double, v: Double) = (128 + 100 * sin(2 * PI * listOf(u, v, u + v)[kind])).toInt()

    /**
     * A 64x48 image. Pixel it sits at column it % 64 and row it / 64, scaled to 0..1. For example,
     * kind 0 at u = 0.25 gives 128 + 100·sin(π/2) = 228, and values stay within 28..228.
     */
    fun faceBitmap(kind: Int): Bitmap = Bitmap.createBitmap(IntArray(64 * 48) {
        val g = grey(kind, it % 64 / 64.0, it / 64 / 48.0)
        Color.rgb(g, g, g)
    }, 64, 48, Bitmap.Config.ARGB_8888)

    fun photo(kind: Int) = BitmapUtil.bitmapToBase64(faceBitmap(kind))

    /** A device with NFC, switched on or off. */
    fun nfc(on: Boolean) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on)
    }

    /** A tapped ID card, with the fields the reader stand-in takes from the tag intent. */
    fun cardIntent(photo: Bitmap): Intent = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra("name", " 王芳 ").putExtra("sex", "女")
            .putExtra("nation", "汉").putExtra("birthday", "19900102").putExtra("address", " 杭州市西湖区文三路2号 ")
            .putExtra("id", "330106199001020026").putExtra("issue", "杭州市公安局西湖分局").putExtra("startDate", "2015/3/1 0:00:00")
            .putExtra("endDate", "2025/3/1 0:00:00")
            .putExtra("photo", ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())

    /** Runs the main looper until the condition holds: requests are answered on other threads. */
    fun waitFor(condition: () -> Boolean) {
        // 1500 rounds of about 10 ms: about 15 s before the test fails.
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) {
                // Idled once more, so work posted by the last callback also runs.
                shadowOf(Looper.getMainLooper()).idle()
                return
            }
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Waits until every request has been answered and its answer handled (a request just started may show no stack yet). */
    fun settle() {
        var quiet = 0
        waitFor {
            // A thread running Http code means a request is still out.
            val busy = Thread.getAllStackTraces().keys.any { thread -> thread.stackTrace.any { it.className.startsWith(Http::class.java.name) } }
            quiet = if (busy) 0 else quiet + 1
            // Three quiet rounds in a row, since a thread just started may show no Http frame yet.
            quiet == 3
        }
    }

    /**
     * setup() runs create, start, resume and the rest up to a visible screen.
     */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Each call takes the next started intent off the queue; null when none is left.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** The class of the next screen started. */
    fun opened() = nextStarted()!!.component!!.className

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
