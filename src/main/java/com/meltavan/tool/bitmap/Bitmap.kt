package com.meltavan.tool.bitmap

import android.graphics.Bitmap

/** Scales the bitmap to the given width, keeping its aspect ratio. */
fun Bitmap.setBitmapSize(size: Int): Bitmap = Bitmap.createScaledBitmap(this, size, size * height / width, true)
