/*
 * Error-level logging and short toasts, each also callable as an extension on the message string.
 */
package com.meltavan.tool

import android.content.Context
import android.util.Log
import android.widget.Toast

fun loge(msg: String, tag: String = "zhly") {
    Log.e(tag, msg)
}

fun String.loge() = loge(this)

fun toast(msg: String, context: Context) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

@JvmName("toastText")
fun String.toast(context: Context) = toast(this, context)
