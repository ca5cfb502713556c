package com.meltavan.zhly

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.meltavan.zhly.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun launcherShowsTheLoginScreen() {
        val login = start(LoginActivity::class.java)
        assertEquals("", login.findViewById<EditText>(R.id.login_phone_et).text.toString())
        assertEquals("", login.findViewById<EditText>(R.id.login_pwd_et).text.toString())
        assertFalse(login.findViewById<CheckBox>(R.id.login_check_agreement).isChecked)
        assertEquals("登录", login.findViewById<TextView>(R.id.login_enter).text.toString())
        waitFor { "upApp" in server.calls }
    }
}
