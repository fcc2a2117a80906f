/*
 * Defines the demonstration screen's contract: the presenter fetches playlists, refreshes a token,
 * takes screen bitmaps and holds a web view. The view is given playback items with a transition
 * effect and a fit-to-video flag, and it is told to start, stop, close or step through items and
 * PDF pages.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.graphics.Bitmap

import com.dalbedex.android_tv.client.enumerations.TransitionEffect
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItem
import com.dalbedex.android_tv.presentation.base.BasePresenter
import com.dalbedex.android_tv.presentation.base.BaseView
import com.dalbedex.android_tv.presentation.components.browser.CustomWebView

interface DemonstrationContract {
    interface View : BaseView {
        fun setItemsToPlay(
            playList: List<PlaybackItem>,
            transitionEffect: TransitionEffect,
            fitToVideoSize : Boolean)

        fun startPlayback()
        fun stopPlayback()
        fun closeDemonstration(

        )
        fun toNext()
        fun toPrev()
        fun toNextPdfPage()
        fun toPreviousPdfPage()

    }

    interface Presenter : BasePresenter<View> {

        fun updateToken()
        fun stopCurrentPlaylist()

        suspend fun retrievePlaylist(forceStopCurrentPlaylist : Boolean = false)
        fun resetPlaylist()
        /**
         * The bitmap is nullable, so implementations must accept a call with no frame.
         */
        suspend fun onScreenBitmapChanged(bitmap: Bitmap?)

        var customWebView: CustomWebView?

        override fun bind(view: View) {
            super.bind(view)
        }

        override fun unBind() {
            super.unBind()
        }
    }
}
