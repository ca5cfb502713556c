package com.meltavan.zhly.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

object BitmapUtil {
    /** The bitmap as base64 JPEG; "" for none. */
    fun bitmapToBase64(bitmap: Bitmap?): String {
        // null gives "" rather than throwing.
        if (bitmap == null) return ""
        val out = ByteArrayOutputStream()
        // JPEG at quality 90; any transparency is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // NO_WRAP keeps the text on one line, ready for a JSON string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** null when the text is no image. */
    fun base64ToBitmap(base64: String): Bitmap? {
        // Text that is not base64 throws IllegalArgumentException here. Only valid base64 that is
        // not an image gives null.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
