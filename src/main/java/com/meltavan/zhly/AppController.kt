package com.meltavan.zhly

import android.app.Application
import com.meltavan.tool.loge
import com.meltavan.zhly.camera2.needPasswordLogin

class AppController : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity, so the global is set before screens use
        // it.
        appController = this
    }

    /** The session has ended: the next login screen logs in by password only. */
    fun onOffline(reason: String) {
        loge("offline: $reason")
        // Only sets the flag; leaving the current screen is up to the caller.
        needPasswordLogin = true
    }

    companion object {
        const val EXPIRE = "EXPIRE"
    }
}

/**
 * Reading this before Application.onCreate throws UninitializedPropertyAccessException.
 */
lateinit var appController: AppController

/** The logged-in account, as LOGIN answers it. */
data class User(
        val lvmc: String = "", val lvbm: String = "", val dqrq: String = "", val wzrzzt: String = "",
        val lgzt: String = "", val phone: String = "", val xm: String = "", val appdqrq: String = "",
        val token: String = "", val lgjd: String = "", val lgwd: String = "", val hylx: String = "")

var user = User()

/** The district (bmdm) chosen on the home page. */
var locale = ""
