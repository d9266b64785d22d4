package com.jalvetor.bizkaianetwork.Utils

import android.graphics.Bitmap

object ImageUtils {

    /** Shrinks the image so its longer side is at most maxSize; smaller images come back as they are. */
    fun scaleDown(image: Bitmap, maxSize: Float, filter: Boolean): Bitmap {
        val ratio = Math.min(maxSize / image.width, maxSize / image.height)
        if (ratio >= 1f) return image
        return Bitmap.createScaledBitmap(image, Math.round(ratio * image.width), Math.round(ratio * image.height), filter)
    }
}
