/*
 * When an animation starts while the image view is GONE, this listener calls hideAllViewsExcept
 * with the image. In any other case it does only what the base listener does.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class ShowImageAnimatorListener(
    private val fragment: DemonstrationFragment,
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
        if (fragment.binding.image.visibility == View.GONE) {
            fragment.hideAllViewsExcept(fragment.binding.image)
        }
    }
}
