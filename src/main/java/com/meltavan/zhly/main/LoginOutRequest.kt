/*
 * Handles the logout answer: logs it and toasts the server's message. On status "0000" it requires
 * a password login next and restarts at the login screen.
 */
package com.meltavan.zhly.main

import android.content.Intent
import androidx.fragment.app.Fragment
import com.meltavan.tool.http.SuccessData
import com.meltavan.tool.loge
import com.meltavan.tool.toast
import com.meltavan.zhly.camera2.needPasswordLogin
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.toParamString

/** The answer to the Mine tab's logout: on success, a login screen that does not log in by itself. */
class LoginOutRequest(private val fragment: Fragment, private val param: MutableMap<String, Any?>) : (SuccessData) -> Unit {
    override fun invoke(data: SuccessData) {
        loge("退出登录 ${param.toParamString()}: ${data["status"]}")
        // A detached fragment has no context, so nothing more happens.
        toast(data["message"].toString(), fragment.context ?: return)
        if (data["status"] == "0000") {
            needPasswordLogin = true
            fragment.startActivity(Intent(fragment.activity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            fragment.activity?.finish()
        }
    }
}
