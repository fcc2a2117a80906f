/*
 * On animation start, switches to the image view only when it is GONE; a visible or invisible
 * image view, or a null one, leaves the views as they are.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class ShowImageAnimatorListener(
    private val player: PlaylistPlayer
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        super.onAnimationStart(animation)
        if (player.imageView?.visibility == View.GONE) {
            player.hideAllViewsExcept(player.imageView)
        }
    }
}
