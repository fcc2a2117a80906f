/*
 * A PlayerView gives its TextureView frame, or null for other surfaces. Any other view is drawn,
 * and a null view gives null.
 */
package com.dalbedex.android_tv.utils

import android.graphics.Bitmap
import android.view.TextureView
import android.view.View
import androidx.core.view.drawToBitmap
import androidx.media3.ui.PlayerView

fun View?.toBitmapOrNull(): Bitmap? = when (this) {
    is PlayerView -> (this.videoSurfaceView as? TextureView)?.bitmap
    else -> this?.drawToBitmap()
}
