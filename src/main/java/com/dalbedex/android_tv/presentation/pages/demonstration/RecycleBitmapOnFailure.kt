/*
 * Ignores its cause and recycles dst through the fragment's recycleSafely, so a failure does not
 * leak the bitmap.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.graphics.Bitmap

internal class RecycleBitmapOnFailure(
    private val fragment: DemonstrationFragment,
    private val dst: Bitmap
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        fragment.recycleSafely(dst)
    }
}
