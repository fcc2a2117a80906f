/*
 * Tests the pairing page against the test server. launchAndAssign opens the page, and then the
 * code, the countdown and the QR image on screen are read; the image is decoded with ZXing so its
 * link can be compared. hubCalls lists the Path of each hub request the server logged for a device
 * name. Before pairing that name is the on-screen code, and afterwards it is the user name. The
 * second test shortens the server's code lifetime so the page has to fetch a fresh code, and then
 * pairs that one.
 */
package com.dalbedex.android_tv.setup

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.pages.wait.WaitingFragment
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J3: the pairing page, from the code on screen to the operator pairing it on the server. */
class PairingTest : AppTest() {
    /**
     * Only the "Path" entry of each logged request is kept, so checks just ask whether a given hub
     * method was called for that device.
     */
    private fun hubCalls(device: String) = server.posts(device).map { it["Path"] }

    @Test
    fun theOperatorPairsTheCodeOnScreenAndTheDeviceRegistersWithItsToken() {
        val page = launchAndAssign().requireView()
        val code = page.findViewById<TextView>(R.id.tv_assignCode).text.toString()
        val timer = page.findViewById<TextView>(R.id.timerTextView)
        val shown = timer.text.toString()
        host.run(2_100)
        // A string comparison, so it assumes both texts share one layout, in which a lower time
        // sorts first.
        assertTrue("counting down from $shown", timer.text.toString() < shown)
        val qr = (page.findViewById<ImageView>(R.id.QR_code).drawable as BitmapDrawable).bitmap
        // getPixels fills ARGB ints row by row, which is the layout RGBLuminanceSource reads.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertEquals("http://127.0.0.1:60669/#/Admin/Info", link)
        // Pairing is sent only after the device has registered temporarily under its code.
        assertTrue("temporary registration", host.runUntil(10_000) { "hub:TemporaryRegisterToAndroidGroup" in hubCalls(code) })

        // After pairing, the device stores a token and the user name, registers under the user
        // name and fetches schedule 1; the assertions below check each of these.
        server.pair(code, USER, LOCATION, KEY, 1)
        assertTrue(host.runUntil(30_000) { host.currentPage() is WaitingFragment })
        assertTrue(SharedPreferencesManager.getValue("token").isNotBlank())
        assertEquals(USER, SharedPreferencesManager.getValue("userName"))
        // Registering in the group is accepted only on a connection made with the paired device's token.
        assertTrue("hub:RegisterToAndroidGroup" in hubCalls(USER))
        // Only schedule 1, the one passed to pair, is expected in the stored schedules.
        assertEquals(listOf(1), UnitOfWork().schedulesRepository.getAll().map { it.id })
    }

    @Test
    fun anExpiredCodeIsReplacedByANewOneThatPairs() {
        // A lifetime of 3 s makes the first code expire well within the 15 s wait.
        server.codeTtl(3)
        val codeView = launchAndAssign().requireView().findViewById<TextView>(R.id.tv_assignCode)
        val first = codeView.text.toString()
        assertTrue(host.runUntil(15_000) { codeView.text.toString() != first })
        val second = codeView.text.toString()
        assertNotEquals(first, second)
        // Restored before pairing so the second code stays valid for the rest of the test.
        server.codeTtl(300)
        assertTrue(host.runUntil(10_000) { "hub:TemporaryRegisterToAndroidGroup" in hubCalls(second) })
        server.pair(second, USER, LOCATION, KEY, 1)
        assertTrue(host.runUntil(30_000) { host.currentPage() is WaitingFragment })
    }
}
