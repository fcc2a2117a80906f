/*
 * Declares one method through which a page hands over a view, or null, for orientation handling.
 */
package com.dalbedex.android_tv.presentation.pages

import android.view.View

interface Orientable {
    fun getOrientationTargetView(): View?
}
