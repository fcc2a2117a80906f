package com.dalbedex.android_tv.presentation.components.exoPlayer

import android.content.Context
import android.util.AttributeSet

import androidx.media3.ui.PlayerView

/**
 * The player view of the playback layouts: a media3 PlayerView whose keep-last-frame-on-reset
 * switch can also be read back, as a property.
 */
class VideoExoPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : PlayerView(context, attrs, defStyleAttr) {

    var keepContentOnPlayerReset: Boolean = false
        @JvmName("keepContentOnPlayerResetProperty") set(value) {
            field = value
            setKeepContentOnPlayerReset(value)
        }
}
