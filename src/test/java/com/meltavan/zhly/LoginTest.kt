/*
 * Robolectric tests of LoginActivity, run on AppTest's helpers against a test server whose `data`
 * JSON the tests edit before a screen starts and whose `calls` list records each request by name.
 * Each test seeds saved logins, permissions or server data, starts the screen, and then waits for
 * a call, dialog, toast or started intent that shows what the screen did. A login passes the
 * update check first, then the fields or a saved login. It ends at face enrolment, face login or
 * MainActivity, chosen by the stored photos, the first-run flag and the shared needPasswordLogin
 * flag, which the tests both set and check.
 */
package com.meltavan.zhly

import android.Manifest
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.meltavan.tool.cache.HAS_INIT_APP
import com.meltavan.tool.cache.load
import com.meltavan.tool.cache.loadSPBoolean
import com.meltavan.tool.cache.save
import com.meltavan.zhly.camera2.FaceLoginActivity
import com.meltavan.zhly.camera2.needPasswordLogin
import com.meltavan.zhly.login.FindPasswordActivity
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.main.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

class LoginTest : AppTest() {
    /** The login screen once its update check has answered. */
    private fun loginScreen() = start(LoginActivity::class.java).also { settle() }

    @Test
    fun launcherShowsTheLoginScreenWithTheLastPhoneAsksPermissionsAndChecksForUpdate() {
        // The phone saved under "user" is put back in the phone field, while the password field
        // stays empty and the agreement stays unticked.
        save("13900000000", app, "user")
        // Camera is denied so the screen has to ask for it, and the shadow records that as the
        // last permission request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val login = start(LoginActivity::class.java)
        assertEquals("13900000000", login.findViewById<EditText>(R.id.login_phone_et).text.toString())
        assertEquals("", login.findViewById<EditText>(R.id.login_pwd_et).text.toString())
        assertFalse(login.findViewById<CheckBox>(R.id.login_check_agreement).isChecked)
        assertEquals("登录", login.findViewById<TextView>(R.id.login_enter).text.toString())
        assertTrue(Manifest.permission.CAMERA in shadowOf(login).lastRequestedPermission.requestedPermissions)
        // The test ends only once the update check's "upApp" request has reached the server.
        waitFor { "upApp" in server.calls }
    }

    @Test
    fun updateDialogDownloadsWithProgressAndIsForcedOnlyWhenSfqzIs1() {
        // sfqz "1" in the version record makes the update dialog one that can't be cancelled.
        server.data.getJSONObject("version").put("bbh", "1.06").put("sfqz", "1")
        val login = start(LoginActivity::class.java)
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        // Updating downloads the package, fills the progress bar to 100 and then starts an install
        // intent of the APK type, with the download as the last recorded request.
        dialog.findViewById<TextView>(R.id.up_app_now).performClick()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", nextStarted()!!.type)
        assertEquals(100, login.proColl!!.process!!.progress)
        assertEquals("download/zhly.apk", server.calls.last())

        // not forced: closing the dialog goes on to the automatic login
        server.data.getJSONObject("version").put("sfqz", "0")
        // A saved login lets the cancelled dialog lead straight into the automatic login, seen as
        // the "allPhoto" request.
        savedLogin("photo")
        start(LoginActivity::class.java)
        // The update check runs again, and a new dialog object shows it has answered; with sfqz
        // "0" this one is cancelable.
        waitFor { ShadowDialog.getLatestDialog() != dialog }
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
        ShadowDialog.getLatestDialog().cancel()
        waitFor { "allPhoto" in server.calls }
    }

    @Test
    fun passwordLoginChecksItsFieldsAndAsksToEnrolAFaceWhenThereIsNone() {
        val login = loginScreen()
        // enter fills the phone and password and sets the agreement box; the checks run in the
        // order phone, password, agreement, and each failure has its own toast.
        login.enter("", "123456", true)
        assertEquals("请输入手机号", lastToast())
        login.enter("13800000000", "", true)
        assertEquals("请输入密码", lastToast())
        login.enter("13800000000", "123456", false)
        assertEquals("请同意用户协议", lastToast())
        // A wrong password passes these checks and is refused only after the request, so the test
        // waits for its toast.
        login.enter("13800000000", "654321", true)
        waitFor { lastToast() == "密码错误" }

        // With no photo on the server the login succeeds but asks whether to enrol a face; by then
        // the user, the password and lvbm are stored.
        login.enter("13800000000", "123456", true)
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("是否录入人脸", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_title).text)
        assertEquals("春风旅馆", user.lvmc)
        assertEquals("123456", load("pwd", app))
        assertEquals("LG0001", load("lvbm", app))
    }

    @Test
    fun passwordLoginGoesOnByPermissionsPhotosFirstRunAndForcedPasswordLogin() {
        // With storage permission denied, the login stops at a toast asking for run permissions.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        loginScreen().enter("13800000000", "123456", true)
        assertEquals("请给予运行权限", lastToast())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Intents queued by earlier logins are cleared so that the next peek sees only this
        // login's screen.
        shadowOf(app).clearNextStartedActivities()
        // One stored photo means a face exists, so on this first run the login goes to
        // MainActivity and records HAS_INIT_APP.
        server.data.getJSONArray("photos").put(JSONObject().put("zpxx", "photo"))
        loginScreen().enter("13800000000", "123456", true)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, opened())
        assertTrue(loadSPBoolean(HAS_INIT_APP, app))

        // With HAS_INIT_APP now set, the same login leads to face login instead.
        loginScreen().enter("13800000000", "123456", true)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(FaceLoginActivity::class.java.name, opened())

        // needPasswordLogin makes a password login open MainActivity directly, and the flag is
        // cleared on the way.
        needPasswordLogin = true
        val login = loginScreen()
        login.enter("13800000000", "123456", true)
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, opened())
        assertFalse(needPasswordLogin)
    }

    @Test
    fun savedLoginLogsInByItselfAndOpensFaceLogin() {
        // A saved login with a photo logs in without input, ticks the agreement and starts
        // FaceLoginActivity with FACEFLAG set to ONEBYANY.
        savedLogin("photo")
        val login = start(LoginActivity::class.java)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val face = nextStarted()!!
        assertEquals(FaceLoginActivity::class.java.name, face.component!!.className)
        assertEquals(FaceLoginActivity.ONEBYANY, face.getStringExtra(FaceLoginActivity.FACEFLAG))
        assertTrue(login.findViewById<CheckBox>(R.id.login_check_agreement).isChecked)
        assertEquals("13800000000", user.phone)
    }

    @Test
    fun agreementPopupTicksAndClearsTheCheckBox() {
        val login = loginScreen()
        val agreement = login.findViewById<CheckBox>(R.id.login_check_agreement)
        login.findViewById<TextView>(R.id.login_to_agreement).performClick()
        // pop_agree ticks the box and pop_no_agree clears it.
        shadowOf(app).latestPopupWindow.contentView.findViewById<TextView>(R.id.pop_agree).performClick()
        assertTrue(agreement.isChecked)
        shadowOf(login.mainLooper).idleFor(1, TimeUnit.SECONDS)
        login.findViewById<TextView>(R.id.login_to_agreement).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<TextView>(R.id.pop_no_agree).performClick()
        assertFalse(agreement.isChecked)
    }

    @Test
    fun forgotPasswordOpensItsScreen() {
        // The forgot-password link only starts an intent; the screen is then started from that
        // intent so its title can be checked.
        start(LoginActivity::class.java).findViewById<TextView>(R.id.tv_find_password).performClick()
        val intent = nextStarted()!!
        assertEquals(FindPasswordActivity::class.java.name, intent.component!!.className)
        assertEquals("找回密码", start(FindPasswordActivity::class.java, intent).title)
    }
}
