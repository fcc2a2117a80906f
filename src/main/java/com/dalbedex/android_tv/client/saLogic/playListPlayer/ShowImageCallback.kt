/*
 * Picasso completion handler for one image load: success fades the overlay out and schedules the
 * advance after the display duration, with the one-time reset as end action; failure shows the
 * error message and advances via the error path.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import com.squareup.picasso.Callback

import timber.log.Timber

class ShowImageCallback(
    private val player: PlaylistPlayer,
    private val duration: Long
) : Callback {
    override fun onSuccess() {
        Timber.tag("PlaylistPlayer").i("showImage() onSuccess called")
        // No start() call is needed; a ViewPropertyAnimator starts by itself on the next frame.
        player.transitionView
            ?.animate()
            ?.alpha(player.ALPHA_HIDDEN)
            ?.setDuration(player.FADE_DURATION_MS)
            ?.setListener(ShowImageAnimatorListener(player))

        player.goToNextAfterDelay(duration, ResetOneTimeAfterDelay(player))
    }

    override fun onError(e: Exception?) {
        // The exception may be null, in which case a null message is shown.
        e?.printStackTrace()
        player.showErrorMessage(e?.message)
        player.goToNextAfterError()
    }
}
