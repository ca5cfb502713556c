/*
 * Downloads an apk into the app's external files directory on a new thread, then opens the system
 * installer on the UI thread through a FileProvider URI. Any failure is only logged.
 */
package com.meltavan.tool.model.update

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.meltavan.tool.loge
import java.io.File
import java.net.URL

object UpdateChecker {
    /** Downloads the new apk, reporting progress in percent from a background thread, then opens the installer. */
    fun goToDownload(activity: Activity, url: String, progress: (Int) -> Unit) = Thread {
        try {
            val connection = URL(url).openConnection()
            // This is -1 when the server sends no length, and then no progress is reported.
            val total = connection.contentLength
            val file = File(activity.getExternalFilesDir(null), "update.apk")
            connection.getInputStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Progress is an integer percent: 4096 of 8192 bytes gives 50.
                        if (total > 0) progress(done * 100 / total)
                    }
                }
            }
            // getUriForFile throws, landing in the catch, unless a provider with this authority is
            // declared.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            // The read grant lets the installer open the file.
            val install = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.runOnUiThread { activity.startActivity(install) }
        } catch (e: Exception) {
            loge("$url: $e", "UpdateChecker")
        }
    }.start()
}
