/*
 * Hands a snapshot bitmap to the hosting OriginActivity, skipping null bitmaps and fragments that
 * are not attached.
 */
package com.dalbedex.android_tv.utils

import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import com.dalbedex.android_tv.presentation.origin.OriginActivity

suspend fun Fragment.dispatchSnapshotToActivity(bitmap: Bitmap?) {
    if(isAdded && bitmap != null) (requireActivity() as OriginActivity).handleSnapshotEvent(bitmap)
}
