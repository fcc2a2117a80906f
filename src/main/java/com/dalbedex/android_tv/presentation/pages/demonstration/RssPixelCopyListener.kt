/*
 * Completes an RSS overlay PixelCopy for a suspended caller, resuming it with the copied bitmap
 * rotated to the source's current rotation angle, or with null when the copy fails. Each path
 * frees the bitmaps nobody will own: a waiter that is already inactive leaves copy to be recycled,
 * a rotated replacement frees the original, and a delivered bitmap is recycled if cancellation
 * drops it.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.graphics.Bitmap
import android.view.PixelCopy
import com.dalbedex.android_tv.client.enumerations.getCurrentRotationAngle
import com.dalbedex.android_tv.utils.rotateIfNeeded
import kotlinx.coroutines.CancellableContinuation
import timber.log.Timber

internal class RssPixelCopyListener(
    private val cont: CancellableContinuation<Bitmap?>,
    private val fragment: DemonstrationFragment,
    private val copy: Bitmap,
    private val source: DemonstrationFragment.RssOverlaySource,
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(result: Int) {
        // An inactive waiter will never take the bitmap, so it is freed here before returning.
        if (!cont.isActive) {
            fragment.recycleSafely(copy)
            return
        }
        if (result == PixelCopy.SUCCESS) {
            val rotated = copy.rotateIfNeeded(source.rotationMode.getCurrentRotationAngle())
            // Identity check: when rotateIfNeeded hands back copy itself, recycling it would
            // destroy the result being delivered.
            if (rotated !== copy) {
                fragment.recycleSafely(copy)
            }
            cont.resume(rotated, RecycleRotatedBitmap(fragment, rotated))
        } else {
            // A failed copy holds no usable pixels, so it is freed, and the caller receives null;
            // the log records both the result name and the raw code.
            fragment.recycleSafely(copy)
            Timber.tag("SplitPlayback")
                .w("event=snapshot_capture_failure path=rss result=%s(%s)", fragment.pixelCopyResultName(result), result)
            cont.resume(null, IgnoreRssFailure)
        }
    }
}
