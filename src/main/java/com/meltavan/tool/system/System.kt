/*
 * Reads the app's label and version name, requests any manifest permissions not yet granted, and
 * formats the current time.
 */
package com.meltavan.tool.system

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Context.getAppName(): String? = applicationInfo.loadLabel(packageManager).toString()

fun Context.getVersionName(): String? = packageManager.getPackageInfo(packageName, 0).versionName

/** Asks for the manifest's permissions that are not granted yet; granted() runs when none is missing. */
fun signPermissions(activity: Activity, granted: () -> Unit = {}) {
    // requestedPermissions is null when the manifest lists none; orEmpty turns that into no
    // missing permissions.
    val missing = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty()
            .filter { ActivityCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
    // When any permission is missing, granted() does not run here; the user's answer returns to
    // the activity under request code 1.
    if (missing.isEmpty()) granted() else ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 1)
}

object DateAndTime {
    fun getNowDate(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
}
