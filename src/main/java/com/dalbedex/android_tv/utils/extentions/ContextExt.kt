/*
 * Context and Activity extensions that read the device's ANDROID_ID secure setting, exposed as
 * both a function and a property, and report an activity's display size in pixels.
 */
package com.dalbedex.android_tv.utils.extentions

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics

fun Context.getUniqueIdentifier(): String {
    return Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
}

val Context.uniqueIdentifier: String
    /**
     * JvmName keeps this getter from clashing with getUniqueIdentifier on the JVM.
     */
    @JvmName("uniqueIdentifierProperty") get() = getUniqueIdentifier()

fun Activity.getScreenSize(): Pair<Int, Int> {
    val displayMetrics = DisplayMetrics()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // When display is null the metrics stay unset and the pair is (0, 0).
        display?.getRealMetrics(displayMetrics)
    } else {
        windowManager.defaultDisplay.getMetrics(displayMetrics)
    }
    return Pair(displayMetrics.widthPixels, displayMetrics.heightPixels)
}
