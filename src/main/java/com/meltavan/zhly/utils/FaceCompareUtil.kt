/*
 * Compares two face bitmaps: each is scaled to a FEATURE_SIZE square, and its raw pixels go to
 * FaceEngine.compareFaceFeature as the feature. getInstance ignores its context and returns one
 * shared instance.
 */
package com.meltavan.zhly.utils

import android.content.Context
import android.graphics.Bitmap
import com.arcsoft.face.FaceEngine

class FaceCompareUtil private constructor() {
    /** The similarity of the two faces, 0..1, as text; "" when either image is missing. */
    fun compareFace(face1: Bitmap?, face2: Bitmap?): String {
        if (face1 == null || face2 == null) return ""
        return FaceEngine.compareFaceFeature(feature(face1), feature(face2)).toString()
    }

    private fun feature(face: Bitmap): IntArray {
        val size = FaceEngine.FEATURE_SIZE
        val pixels = IntArray(size * size)
        // Scaling ignores aspect ratio, so a 64×48 image is stretched into a square.
        Bitmap.createScaledBitmap(face, size, size, true).getPixels(pixels, 0, size, 0, 0, size, size)
        return pixels
    }

    companion object {
        private val instance = FaceCompareUtil()

        fun getInstance(context: Context) = instance
    }
}
