/*
 * Defines the pairing contract between a presenter, which receives the short code and expiration
 * time, and a view that shows the code, time and QR bitmap and handles completion.
 */
package com.dalbedex.android_tv.presentation.pages.pairing

import android.graphics.Bitmap

import com.dalbedex.android_tv.presentation.base.BasePresenter
import com.dalbedex.android_tv.presentation.base.BaseView

interface PairingContract {
    interface View : BaseView {
        fun deviceUniqueIdentifier(): String
        fun showExpirationTime(time: String)
        fun showAuthShortKey(shortKey: String)
        fun showQrCodeImage(qrImage: Bitmap)
        fun pairingComplete()
    }

    interface Presenter : BasePresenter<View> {
        fun setCodeValues(code: String, time: String)
    }
}
