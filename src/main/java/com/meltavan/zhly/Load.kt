package com.meltavan.zhly

import android.app.Activity
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.meltavan.tool.ani.LoadingDialog

/**
 * Shown at once; the caller must dismiss the returned dialog.
 */
fun onLoad(activity: Activity) = LoadingDialog(activity).apply { show() }

fun Fragment.onLoad() = onLoad(requireActivity())

class LoadController(var process: ProgressBar?, var progressText: TextView?)

/** Shows the download progress dialog. */
fun onProLoad(activity: Activity): LoadController {
    val view = activity.layoutInflater.inflate(R.layout.dialog_download, null)
    // The dialog itself is not returned, only its two views.
    AlertDialog.Builder(activity).setView(view).setCancelable(false).show()
    return LoadController(view.findViewById(R.id.download_progress), view.findViewById(R.id.download_text))
}

private const val FAST_CLICK = 500L

/** A click listener that ignores a click coming less than FAST_CLICK ms after the last one it took. */
fun View.setOnNotFastClick(click: () -> Unit) {
    // Starts at -FAST_CLICK so the first click always passes, even when elapsedRealtime is still
    // below 500.
    var last = -FAST_CLICK
    setOnClickListener {
        // elapsedRealtime, so changes to the wall clock do not matter.
        val now = SystemClock.elapsedRealtime()
        // For example, clicks at 1000, 1300 and 1600 ms: the second is dropped, and the third
        // passes at 600 ms after the last one taken.
        if (now - last >= FAST_CLICK) {
            last = now
            click()
        }
    }
}
