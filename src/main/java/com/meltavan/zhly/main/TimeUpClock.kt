package com.meltavan.zhly.main

/** Runs when MainActivity's login time is up: the forced logout. */
class TimeUpClock(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Skipped when the activity is already finishing, so a closed screen is not kicked out.
        if (!activity.isFinishing) activity.kickOut("登录已超过3小时，请重新登录")
    }
}
