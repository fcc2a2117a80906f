/*
 * When run, posts resumeAfterFrame to the layout's next animation frame instead of running it
 * directly, so the resume happens on a later frame.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.view.View
import com.dalbedex.android_tv.presentation.components.swipeDtectingLayout.SwipeDetectingLayout

internal class PreDrawRunnable(
    private val preDrawView: View,
    private val orientationTarget: SwipeDetectingLayout,
    private val resumeAfterFrame: Runnable
) : Runnable {
    override fun run() {
        orientationTarget.postOnAnimation(resumeAfterFrame)
    }
}
