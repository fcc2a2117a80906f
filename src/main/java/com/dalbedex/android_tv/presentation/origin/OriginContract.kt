package com.dalbedex.android_tv.presentation.origin

import android.graphics.Bitmap

import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.observers.BaseEvent
import com.dalbedex.android_tv.presentation.base.BasePresenter
import com.dalbedex.android_tv.presentation.base.BaseView

/**
 * Splits the host activity between a view that shows the pages and a presenter that picks the
 * page from the stored app state.
 */
interface OriginContract {
    interface View : BaseView {
        fun navigateToConfiguration()
        fun navigateToPairing()
        fun navigateToWaiting(title: String? = null)
        fun navigateToDemonstration()
        fun setViewOrientation(rotationMode: ScreenRotationMode)
        fun sendEventToPagesFragment(event: BaseEvent)
    }

    interface Presenter : BasePresenter<View> {
        fun onAppCreated(v: View)
        fun resumeAppState()
        suspend fun onScreenBitmapChanged(bitmap: Bitmap, angle: Float)
        fun onAppDestroyed(c: View)
    }
}
