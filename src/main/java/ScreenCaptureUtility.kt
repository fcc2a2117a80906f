/*
 * Draws a FrameLayout into a bitmap on the main thread, then on the IO dispatcher scales it to 320
 * by 320 and JPEG-compresses it at quality 64. It returns the result as Base64 text; captureView
 * and toBase64String are the two steps captureAndConvert chains.
 */
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import android.view.View
import android.widget.FrameLayout

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScreenCaptureUtility(private val context: Context) {

    suspend fun captureAndConvert(frameLayout: FrameLayout): String? {
        // Views must be drawn on the main thread, and immediate skips a redispatch when the caller
        // is already there.
        val bitmap = withContext(Dispatchers.Main.immediate) { captureView(frameLayout) }
        return withContext(Dispatchers.IO) {
            bitmap?.let {
                val scaledBitmap = Bitmap.createScaledBitmap(it, 320, 320, true)
                val base64 = toBase64String(scaledBitmap,64)
                it.recycle()
                scaledBitmap.recycle()
                return@withContext base64
            }
            null
        }
    }

    private fun captureView(view: View): Bitmap? {
        // A view not yet laid out has width or height zero, and createBitmap throws for that.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    private fun toBase64String(bitmap: Bitmap,quality:Int): String {
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        val byteArray = outputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }
}
