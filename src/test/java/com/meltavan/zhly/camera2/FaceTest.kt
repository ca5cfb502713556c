/*
 * Tests of face login, face enrolment, face verification and the score rule. show builds one
 * preview frame from grey(kind, x, y), presses the start button and hands the frame to the camera
 * of the screen's single CameraFragment. Frames and photos of the same kind are expected to match
 * and those of different kinds not, which is how each test picks a pass or a failure. Results are
 * read from the button text, toasts, the next started intent, the server's calls and the CheckInfo
 * given to the callback set with setFaceCall.
 */
package com.meltavan.zhly.camera2

import android.content.Intent
import android.hardware.Camera
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.cache.HAS_FACE
import com.meltavan.tool.cache.loadSPBoolean
import com.meltavan.zhly.AppTest
import com.meltavan.zhly.BASE_URL
import com.meltavan.zhly.R
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.main.MainActivity
import com.meltavan.zhly.stayroom.StayRoomActivity
import com.meltavan.zhly.utils.NumberUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

class FaceTest : AppTest() {
    /** Holds the face up to the screen's camera: the device hands over one NV21 preview frame of it. */
    private fun show(screen: AppCompatActivity, kind: Int) {
        val camera = (screen.supportFragmentManager.fragments.single() as CameraFragment).camera
        val size = camera.parameters.previewSize
        // NV21 is a full luma plane followed by interleaved chroma at half the size, so a 640×480
        // preview takes 307200 + 153600 = 460800 bytes; 128 keeps the chroma neutral, so only the
        // luma carries the face.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (i in 0 until size.width * size.height) {
            // x is the column as a fraction of the width and y the row as a fraction of the
            // height, both from 0 to below 1.
            frame[i] = grey(kind, i % size.width / size.width.toDouble(), i / size.width / size.height.toDouble()).toByte()
        }
        screen.findViewById<TextView>(R.id.start_check_face).performClick()
        shadowOf(camera).invokePreviewCallback(frame)
        settle()
    }

    private fun AppCompatActivity.button() = findViewById<TextView>(R.id.start_check_face).text.toString()

    @Test
    fun faceLoginPassesAStoredFaceAndFallsBackToPasswordLoginAfterThreeFailures() {
        savedLogin(photo(0))
        start(LoginActivity::class.java)
        settle()
        val intent = nextStarted()!!
        val passing = start(FaceLoginActivity::class.java, intent)
        // The front camera opens first, and the switch button reopens the back one.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId())
        passing.findViewById<TextView>(R.id.btn_switch_camera).performClick()
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId())
        // A kind-0 face against the kind-0 saved photo passes and opens MainActivity.
        show(passing, 0)
        assertTrue(passing.isFinishing)
        assertEquals(MainActivity::class.java.name, opened())

        val failing = start(FaceLoginActivity::class.java, intent)
        // Each mismatch counts down the remaining tries on the button; the third ends in
        // LoginActivity with needPasswordLogin set.
        show(failing, 1)
        assertEquals("核验失败，剩余次数2", failing.button())
        show(failing, 2)
        show(failing, 1)
        assertTrue(failing.isFinishing)
        assertTrue(needPasswordLogin)
        assertEquals(LoginActivity::class.java.name, opened())

        // The to-login button leaves for LoginActivity without any face shown.
        start(FaceLoginActivity::class.java, intent).findViewById<TextView>(R.id.btn_to_login).performClick()
        assertEquals(LoginActivity::class.java.name, opened())
    }

    @Test
    fun enrolmentUploadsTheFrameAndGoesOnThroughTheCallback() {
        // A password login with no stored photo asks to enrol, and the dialog's confirm button
        // opens FaceLoginActivity in adding mode with the to-login button hidden.
        val login = start(LoginActivity::class.java)
        settle()
        login.enter("13800000000", "123456", true)
        settle()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.logout_log_enter).performClick()
        val enrol = start(FaceLoginActivity::class.java, nextStarted())
        assertEquals("确认添加", enrol.button())
        assertEquals(View.GONE, enrol.findViewById<TextView>(R.id.btn_to_login).visibility)
        // The first upload goes to an unreachable address and fails with a toast; once the
        // server's address is back, the second upload stores the photo, sets HAS_FACE and moves on
        // to MainActivity.
        BASE_URL = "http://localhost:1/"
        show(enrol, 0)
        assertEquals("网络错误，添加失败", lastToast())
        BASE_URL = server.base()
        show(enrol, 0)
        assertEquals(listOf("addEmployees", "addEmployees"), server.calls.takeLast(2))
        assertEquals(1, server.data.getJSONArray("photos").length())
        assertEquals(1, cyryzps.size)
        assertTrue(loadSPBoolean(HAS_FACE, app))
        assertTrue(enrol.isFinishing)
        assertEquals(MainActivity::class.java.name, opened())
    }

    @Test
    fun verificationComparesWithEveryPhotoOrSendsTheCardPhotoAndClosesAfterThreeFailures() {
        var passed: CheckInfo? = null
        setFaceCall { passed = it }
        // zjzps gets the kinds 1, 0 and 0; ONEBYANY passes on the first matching photo, so the
        // callback's position is 1.
        zjzps += listOf(photo(1), photo(0), photo(0))
        val any = start(FaceVerifyActivity::class.java,
                Intent(app, FaceVerifyActivity::class.java).putExtra(FaceVerifyActivity.FACEFLAG, FaceVerifyActivity.ONEBYANY))
        show(any, 0)
        assertEquals(1, passed!!.position)
        assertTrue(any.isFinishing)

        passed = null
        // ONEBYONE compares only with zjzp, which is kind 2, so every frame fails: the screen
        // closes after the third failure with a toast, three checkPeople requests and no callback.
        zjzp = photo(2)
        val one = start(FaceVerifyActivity::class.java,
                Intent(app, FaceVerifyActivity::class.java).putExtra(FaceVerifyActivity.FACEFLAG, FaceVerifyActivity.ONEBYONE))
        show(one, 0)
        assertEquals("核验失败，剩余次数2", one.button())
        show(one, 1)
        assertFalse(one.isFinishing)
        show(one, 0)
        assertTrue(one.isFinishing)
        assertEquals("核验失败", lastToast())
        assertEquals(3, server.calls.count { it == "checkPeople" })
        assertEquals(null, passed)
    }

    @Test
    fun checkInReadsTheCardThenVerifiesTheGuestAgainstItsPhoto() {
        // A card intent fills the card text and starts verification against the card's kind-0
        // photo; a kind-0 face passes, and the result text starts with the pass message and a
        // score beginning with 9.
        nfc(true)
        val stay = Robolectric.buildActivity(StayRoomActivity::class.java).setup()
        stay.newIntent(cardIntent(faceBitmap(0)))
        assertTrue(stay.get().findViewById<TextView>(R.id.stay_card_info).text.startsWith("王芳  女  汉族\n330106199001020026"))
        val verify = start(FaceVerifyActivity::class.java, nextStarted())
        show(verify, 0)
        assertTrue(verify.isFinishing)
        assertTrue(stay.get().findViewById<TextView>(R.id.stay_face_result).text.startsWith("人脸核验通过，分数9"))
    }

    @Test
    fun scoresPassFrom80AtOnceOrOnTheThirdFrom60WithTheBestKept() {
        // commonMul gives two decimals; compareNumber compares by value regardless of scale, ranks
        // an empty string below any number, and counts two empty strings as equal.
        assertEquals("85.00", NumberUtil.commonMul("0.85", "100"))
        assertEquals(listOf(0, -1, 1, 1, -1, 0), listOf("80" to "80.00", "79.99" to "80", "60" to "59.9", "60" to "",
                "" to "0", "" to "").map { NumberUtil.compareNumber(it.first, it.second) })

        var passed: CheckInfo? = null
        setFaceCall { passed = it }
        val intent = Intent(app, FaceVerifyActivity::class.java).putExtra(FaceVerifyActivity.FACEFLAG, FaceVerifyActivity.ONEBYONE)
        val verify = start(FaceVerifyActivity::class.java, intent)
        // A score of 80 or more passes at once. Below that, each score of at least 60 counts, and
        // the third such score passes, handing the best of them to the callback: here 60, 79.99
        // and 70 count, so 79.99 at position 2 is handed on.
        assertFalse(verify.checkFaceResult("59.99", "a", 0))
        assertFalse(verify.checkFaceResult("60", "b", 1))
        assertFalse(verify.checkFaceResult("79.99", "c", 2))
        assertTrue(verify.checkFaceResult("70", "d", 3))
        assertEquals(CheckInfo("c", "79.99", "通过", 2), passed)
        assertTrue(start(FaceVerifyActivity::class.java, intent).checkFaceResult("80", "e", 4))
        assertEquals(CheckInfo("e", "80", "通过", 4), passed)
    }
}
