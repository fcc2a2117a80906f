/*
 * When invoked, with any cause or null, undoes a frame wait: it removes the one-shot pre-draw
 * listener and drops any still-pending resumeAfterFrame posted to the layout.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import androidx.core.view.OneShotPreDrawListener
import com.dalbedex.android_tv.presentation.components.swipeDtectingLayout.SwipeDetectingLayout

internal class AwaitSnapshotLayoutCleanup(
    private val listener: OneShotPreDrawListener,
    private val orientationTarget: SwipeDetectingLayout,
    private val resumeAfterFrame: Runnable
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        listener.removeListener()
        orientationTarget.removeCallbacks(resumeAfterFrame)
    }
}
