/*
 * Captures the current activity's content view as a Base64-encoded PNG string. takeScreenshot
 * switches the view's drawing cache on, copies the cached bitmap, encodes it through
 * bitmapToString and then switches the cache off again. Each successful result is also kept in the
 * public bitmapToString field. If the capture throws, the error is logged and the field's earlier
 * value is returned unchanged.
 */
package com.dalbedex.android_tv.client.services.singletones.snapShotService

import android.graphics.Bitmap
import android.util.Base64
import android.view.View
import com.dalbedex.android_tv.App
import com.dalbedex.android_tv.client.services.singletones.SignalRService
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ScreenshotService {
    private var logger: Logger = LoggerFactory.getLogger(SignalRService::class.java)
    var bitmapToString: String = ""

    fun takeScreenshot(): String {
        val view = App.currentActivity!!.window.decorView.findViewById<View>(android.R.id.content)
        view?.isDrawingCacheEnabled = true
        try {
            // createBitmap copies the cache into its own bitmap, so the result stays usable after
            // the drawing cache is disabled below.
            bitmapToString = bitmapToString(Bitmap.createBitmap(view!!.drawingCache) ?: return "")
        } catch (ex: Exception) {
                logger.error(ex.message, ex.localizedMessage)
        }
        view?.isDrawingCacheEnabled = false
        return bitmapToString
    }

    private fun loadingShow() {
        GlobalScope.launch {
            delay(1000)
        }
    }

    private fun bitmapToString(bitmap: Bitmap): String {
        val btArray = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, btArray)
        // Flag 0 is Base64.DEFAULT, which breaks the encoded text into lines, so receivers must
        // accept embedded newlines.
        return Base64.encodeToString(btArray.toByteArray(), 0)
    }
}
