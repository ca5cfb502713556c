package com.meltavan.zhly

import android.app.Activity
import android.content.Intent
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

/** The app under Robolectric, beside the backend stand-in; the host set-up a device would give. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    companion object {
        val server: BackendServer by lazy { BackendServer.start(0) }
    }

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        server.reset()
        BASE_URL = server.base()
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions!!)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10, 0) }
        needPasswordLogin = false
        cyryzps.clear()
        zjzps.clear()
        updatetime = ""
        user = User()
        locale = ""
    }

    /** The stand-in's account, as a login leaves it. */
    fun logIn(hylx: String = "0") {
        user = User(lvmc = "春风旅馆", lvbm = "LG0001", phone = "13800000000", appdqrq = "2030-12-31", hylx = hylx)
    }

    /** Saves a login as a former run would have, with the employee photo on the server: the start logs in by itself. */
    fun savedLogin(photo: String) {
        save("13800000000", app, "user")
        save("123456", app, "pwd")
        saveSPBoolean(true, app, HAS_FACE)
        saveSPBoolean(true, app, HAS_INIT_APP)
        server.data.getJSONArray("photos").put(JSONObject().put("zpxx", photo))
    }

    /** Runs the main looper until the condition holds: requests are answered on other threads. */
    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) {
                shadowOf(Looper.getMainLooper()).idle()
                return
            }
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Waits until every request has been answered and its answer handled. */
    fun settle() = waitFor {
        Thread.getAllStackTraces().keys.none { thread -> thread.stackTrace.any { it.className.startsWith(Http::class.java.name) } }
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(type, intent).setup().get()

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
