package com.meltavan.zhly

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.meltavan.zhly.camera2.cyryzps
import com.meltavan.zhly.camera2.needPasswordLogin
import com.meltavan.zhly.camera2.updatetime
import com.meltavan.zhly.camera2.zjzps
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
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10, 0) }
        needPasswordLogin = false
        cyryzps.clear()
        zjzps.clear()
        updatetime = ""
        user = User()
    }

    /** Runs the main looper until the condition holds: requests are answered on other threads. */
    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(type, intent).setup().get()

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
