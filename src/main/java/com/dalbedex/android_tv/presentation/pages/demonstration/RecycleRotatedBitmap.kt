/*
 * Recycles the rotated bitmap that was handed to the continuation if cancellation drops that
 * result, using recycleSafely.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.graphics.Bitmap

internal class RecycleRotatedBitmap(
    private val fragment: DemonstrationFragment,
    private val rotated: Bitmap
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        fragment.recycleSafely(rotated)
    }
}
