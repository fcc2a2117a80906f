/*
 * Cancellation handler that recycles dst through the fragment when a resumed result is dropped, so
 * the bitmap is not leaked.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.graphics.Bitmap

internal class RecycleBitmapOnCancel(
    private val fragment: DemonstrationFragment,
    private val dst: Bitmap
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        fragment.recycleSafely(dst)
    }
}
