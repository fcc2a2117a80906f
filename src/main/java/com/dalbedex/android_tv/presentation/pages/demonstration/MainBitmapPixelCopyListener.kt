/*
 * Passes a PixelCopy result code to a suspended caller without leaking dst: a waiter that is
 * already inactive gets nothing and dst is recycled at once, while a resumed result dropped by
 * cancellation is recycled by RecycleBitmapOnCancel.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.graphics.Bitmap
import android.view.PixelCopy
import kotlinx.coroutines.CancellableContinuation

internal class MainBitmapPixelCopyListener(
    private val cont: CancellableContinuation<Int>,
    private val fragment: DemonstrationFragment,
    private val dst: Bitmap
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(result: Int) {
        if (cont.isActive) {
            cont.resume(result, RecycleBitmapOnCancel(fragment, dst))
        } else {
            fragment.recycleSafely(dst)
        }
    }
}
