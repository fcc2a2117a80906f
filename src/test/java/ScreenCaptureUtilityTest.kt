/*
 * Checks that ScreenCaptureUtility.captureAndConvert draws a laid-out red 640x360 view on the main
 * looper's thread and returns base64 text that decodes to a JPEG. The draw override records which
 * thread drew the view. The test then checks the JPEG start bytes, a 320x320 size and a red centre
 * pixel.
 */
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import com.dalbedex.android_tv.host.AppTest

/** J26: a view captured to a base64 JPEG, drawn on the UI thread. */
class ScreenCaptureUtilityTest : AppTest() {
    @Test
    fun viewIsCapturedToABase64Jpeg() {
        val context = RuntimeEnvironment.getApplication()
        // Stays null if the view is never drawn, so the thread assertion also fails when no
        // drawing happens.
        var drawnOn: Thread? = null
        val frame = object : FrameLayout(context) {
            override fun draw(canvas: Canvas) { drawnOn = Thread.currentThread(); super.draw(canvas) }
        }.apply {
            setBackgroundColor(Color.RED)
            // The view has no window, so it is measured and laid out by hand; otherwise it would
            // have zero size.
            measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY))
            layout(0, 0, 640, 360)
        }

        val base64 = runBlocking { ScreenCaptureUtility(context).captureAndConvert(frame) }

        assertEquals("the view is drawn on the UI thread", Looper.getMainLooper().thread, drawnOn)

        val jpeg = Base64.decode(base64, Base64.DEFAULT)
        // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The 640x360 source comes back as a 320x320 image.
        assertEquals(320, image.width)
        assertEquals(320, image.height)
        val centre = image.getPixel(160, 160)
        // The tolerance of 24 allows for JPEG compression shifting the channel values.
        assertEquals(255.0, Color.red(centre).toDouble(), 24.0)
        assertEquals(0.0, Color.green(centre).toDouble(), 24.0)
    }
}
