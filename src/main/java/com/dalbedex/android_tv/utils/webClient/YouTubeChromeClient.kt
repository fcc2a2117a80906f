/*
 * Handles WebView fullscreen video by laying the page's custom view over the window's decor view
 * and removing it again. onShowCustomView stores the view and callback, hides system bars on API
 * 30+ and attaches the view. onHideCustomView detaches it, shows the bars again and notifies the
 * stored callback so the WebView can leave fullscreen. A default video poster is returned only
 * while a custom view is showing.
 */
package com.dalbedex.android_tv.utils.webClient

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.widget.FrameLayout

class YouTubeChromeClient(
    private val applicationContext: Context,
    private val window: Window,
    private val requestedOrientation: Int
) : WebChromeClient() {

    private var mOriginalOrientation: Int = 0
    private var mCustomViewCallback: CustomViewCallback? = null
    private var mCustomView: View? = null

    override fun getDefaultVideoPoster(): Bitmap? {
        return if (mCustomView == null) {
            null
        } else BitmapFactory.decodeResource(this.applicationContext.resources, 2130837573)
    }

    override fun onHideCustomView() {
        (window.decorView as FrameLayout).removeView(this.mCustomView)
        this.mCustomView = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars())
        }
        mOriginalOrientation = this.requestedOrientation
        // The callback is cleared after notifying, so a second hide does not notify it again.
        this.mCustomViewCallback?.onCustomViewHidden()
        this.mCustomViewCallback = null
    }

    override fun onShowCustomView(paramView: View?, paramCustomViewCallback: CustomViewCallback?) {
        this.mCustomView = paramView
        mOriginalOrientation = requestedOrientation
        this.mCustomViewCallback = paramCustomViewCallback
        val decorView = window.decorView as ViewGroup

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            decorView.windowInsetsController?.hide(WindowInsets.Type.systemBars())
        }
        // MATCH_PARENT in both dimensions makes the video cover the whole window.
        decorView.addView(mCustomView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
}
