package com.dalbedex.android_tv.presentation.utils

import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.WindowMetrics
import androidx.annotation.RequiresApi

/**
 * Returns the real size of the display in pixels.
 * Handles deprecation by using [WindowMetrics] for API 30+ and falling back to
 * [DisplayMetrics] for older versions.
 */
fun WindowManager.getRealScreenSize(): Pair<Int, Int> {
    // Build.VERSION_CODES.R is API 30; the check lets the compiler accept the call to the R-only
    // helper.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        getModernScreenSize(this)
    } else {
        getLegacyScreenSize(this)
    }
}

@Suppress("DEPRECATION")
private fun getLegacyScreenSize(windowManager: WindowManager): Pair<Int, Int> {
    val displayMetrics = DisplayMetrics()
    // getMetrics may exclude system decoration, so on older devices the size can be smaller than
    // the window bounds.
    windowManager.defaultDisplay.getMetrics(displayMetrics)
    return displayMetrics.widthPixels to displayMetrics.heightPixels
}

@RequiresApi(Build.VERSION_CODES.R)
private fun getModernScreenSize(windowManager: WindowManager): Pair<Int, Int> {
    // Bounds cover the whole current window, including areas under system bars.
    val windowMetrics = windowManager.currentWindowMetrics
    val bounds = windowMetrics.bounds
    return bounds.width() to bounds.height()
}
