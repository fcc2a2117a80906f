/*
 * Turns an Animator listener into two plain callbacks: onStart runs when the animation starts and
 * onEnd when it ends, each after the base adapter's own handling.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class AnimatorCallbacksAdapter(
    private val onStart: () -> Unit,
    private val onEnd: () -> Unit
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
        onStart()
    }

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        onEnd()
    }
}
