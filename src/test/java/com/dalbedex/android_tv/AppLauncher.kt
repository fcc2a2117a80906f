package com.dalbedex.android_tv

import android.widget.EditText
import com.dalbedex.android_tv.host.AndroidHost
import com.dalbedex.android_tv.presentation.pages.configuration.ConfigurationFragment
import com.dalbedex.android_tv.presentation.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: not a test (the normal test run leaves it out). Robolectric creates MawiOriginApp from the manifest as
 * Android does; this starts the launcher activity, runs the main looper for `start.seconds` (default 60) and prints
 * each page change and what the page shows. Given `start.server` (host:port), it types that address on the
 * configuration page and presses Assign, as the person at the TV would.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val seconds = System.getProperty("start.seconds", "60").toLong()
        val server = System.getProperty("start.server").orEmpty()
        val host = AndroidHost()
        var lastPage = ""
        var lastTexts = emptyList<String>()
        var assigned = false
        host.launch(SplashActivity::class.java)
        host.run(seconds * 1000) {
            val activity = host.resumed
            val page = host.currentPage()
            val name = page?.javaClass?.simpleName ?: activity?.javaClass?.simpleName ?: "none"
            if (name != lastPage) {
                println("[start] page: $name")
                lastPage = name
            }
            val texts = AndroidHost.texts(page?.view ?: activity?.window?.decorView)
            // A countdown or clock ticking is no change of what the page shows.
            if (texts.map { it.filterNot(Char::isDigit) } != lastTexts.map { it.filterNot(Char::isDigit) }) {
                println("[start] $name shows: ${texts.joinToString(" | ")}")
                lastTexts = texts
            }
            if (page is ConfigurationFragment && server.isNotEmpty() && !assigned) {
                val view = page.requireView()
                view.findViewById<EditText>(R.id.editText_ip).setText(server.substringBeforeLast(':'))
                view.findViewById<EditText>(R.id.editText_port).setText(server.substringAfterLast(':'))
                println("[start] typed $server and pressed Assign")
                view.findViewById<android.view.View>(R.id.btn_assign).performClick()
                assigned = true
            }
        }
    }
}
