/*
 * Exercises the configuration page where the server address is entered, using the AppTest host and
 * its test server. Tests check four things: what lands in the "AppPref" preferences, whether
 * ConfigurationFragment is still the current page, the latest toast, and the devices the server
 * knows. A good address must be stored both as a whole URL and as scheme, ip and port, and must
 * open pairing with the code the server issued for this device. Bad or incomplete input must leave
 * the preferences and the server's device list empty.
 */
package com.dalbedex.android_tv.setup

import android.content.Context
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.pages.configuration.ConfigurationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** J2: the configuration page, where the person at the TV enters the server's address. */
class ConfigurationTest : AppTest() {
    /**
     * A getter, so each read fetches the preferences from the current app instance instead of
     * holding on to one.
     */
    private val prefs get() = host.app.getSharedPreferences("AppPref", Context.MODE_PRIVATE)

    @Test
    fun aGoodAddressIsSavedAndOpensPairingWithTheServersCode() {
        val pairing = launchAndAssign().requireView()
        // The stored URL ends with a slash after the port.
        assertEquals("http://127.0.0.1:${server.port()}/", prefs.getString("url", null))
        assertEquals(listOf("http", "127.0.0.1", server.port().toString()), listOf("scheme", "ip", "port").map { prefs.getString(it, null) })
        val deviceId = Settings.Secure.getString(host.app.contentResolver, Settings.Secure.ANDROID_ID)
        // The device is looked up by the ANDROID_ID the app reads from Settings.Secure, so the
        // code on screen must be the one issued for this device.
        val code = server.device(deviceId)!!["Code"] as String
        assertEquals(code, pairing.findViewById<TextView>(R.id.tv_assignCode).text.toString())
        // The regex accepts only 00:04:ss or 00:05:ss, so the countdown must have just started.
        assertTrue(pairing.findViewById<TextView>(R.id.timerTextView).text.matches(Regex("00:0[45]:\\d\\d")))
    }

    @Test
    fun theProtocolToggleSetsTheDefaultPortAndTheHostToggleTheKeyboard() {
        val page = openConfiguration().requireView()
        val port = page.findViewById<EditText>(R.id.editText_port)
        val ip = page.findViewById<EditText>(R.id.editText_ip)
        val ssl = page.findViewById<CompoundButton>(R.id.toggleHttpOrSsl)
        val hostname = page.findViewById<CompoundButton>(R.id.toggleIpAddressOrHostname)
        // A custom port is typed first. Each protocol toggle must then overwrite it, giving 443
        // and then 80.
        port.setText("8080")
        ssl.isChecked = true
        assertEquals("443", port.text.toString())
        ssl.isChecked = false
        assertEquals("80", port.text.toString())
        // The IP field uses the phone keyboard until the hostname toggle switches it to text,
        // which also changes the hint.
        assertEquals(InputType.TYPE_CLASS_PHONE, ip.inputType)
        hostname.isChecked = true
        assertEquals(InputType.TYPE_CLASS_TEXT, ip.inputType)
        assertEquals(host.app.getString(R.string.hostname), ip.hint.toString())
    }

    /** A key the IP field drops, such as a second dot, leaves the cursor at the end for the next key. */
    @Test
    fun aKeyTheIpFieldDropsLeavesTheCursorAtTheEnd() {
        val ip = openConfiguration().requireView().findViewById<EditText>(R.id.editText_ip)
        "192..168".forEach { ip.text.insert(ip.selectionStart, it.toString()) }
        assertEquals("192.168", ip.text.toString())
    }

    @Test
    fun assignWithAnEmptyFieldDoesNothing() {
        val page = openConfiguration().requireView()
        // Only the address is filled and the port field is not set here, so assigning must leave
        // no toast, no URL and no device.
        page.findViewById<EditText>(R.id.editText_ip).setText("127.0.0.1")
        page.findViewById<View>(R.id.btn_assign).performClick()
        host.run(1_500)
        assertTrue(host.currentPage() is ConfigurationFragment)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("url", null))
        assertTrue(server.devices().isEmpty())
    }

    @Test
    fun aBadHostShowsTheErrorAndStays() {
        val page = openConfiguration().requireView()
        page.findViewById<CompoundButton>(R.id.toggleIpAddressOrHostname).isChecked = true
        // In hostname mode, a name containing a space is entered with the real server port, so
        // only the host is wrong.
        page.findViewById<EditText>(R.id.editText_ip).setText("signage server")
        page.findViewById<EditText>(R.id.editText_port).setText(server.port().toString())
        page.findViewById<View>(R.id.btn_assign).performClick()
        host.run(1_500)
        assertTrue(ShadowToast.getTextOfLatestToast().orEmpty().startsWith("The server connection could not be established"))
        assertTrue(host.currentPage() is ConfigurationFragment)
        assertNull(prefs.getString("url", null))
        assertTrue(server.devices().isEmpty())
    }

    @Test
    fun aServerThatDoesNotAnswerShowsTheErrorStaysAndForgetsTheAddress() {
        val port = server.port()
        // The port is read before the server stops, so the address points at a port where nothing
        // answers.
        server.stop()
        val page = openConfiguration().requireView()
        page.findViewById<EditText>(R.id.editText_ip).setText("127.0.0.1")
        page.findViewById<EditText>(R.id.editText_port).setText(port.toString())
        page.findViewById<View>(R.id.btn_assign).performClick()
        // The failure toast can take a while to appear, so the test waits for it instead of using
        // a fixed pause.
        assertTrue(host.runUntil(10_000) { ShadowToast.getTextOfLatestToast() != null })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The server connection could not be established"))
        // The extra run gives any late navigation time to happen before the page and preferences
        // are checked.
        host.run(500)
        assertTrue(host.currentPage() is ConfigurationFragment)
        assertNull(prefs.getString("url", null))
    }
}
