/*
 * Cancellation handler for the frame resume; resuming with Unit leaves nothing to release.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

internal object IgnoreFrameCancel : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) = Unit
}
