package com.meltavan.tool.ani

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/** A spinner shown while a request runs. */
class LoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        // Back and outside taps cannot close it, so the caller must dismiss it.
        setCancelable(false)
    }
}
