package com.dalbedex.android_tv

import androidx.fragment.app.FragmentActivity
import com.dalbedex.android_tv.client.walls.helpers.PhysicalAddressHelper
import com.dalbedex.android_tv.host.AndroidHost
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.pages.details.DeviceDetailsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J14: the server sends EnableIdentifyScreens / DisableIdentifyScreens. */
class IdentifyScreensTest : AppTest() {
    private fun dialogs() = (host.resumed as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<DeviceDetailsDialog>()

    @Test
    fun deviceDetailsAreShownThenHidden() {
        pairDevice()
        server.send(USER, "EnableIdentifyScreens", """[["$USER"], true]""")
        assertTrue("shown", host.runUntil(5_000) { dialogs().any { it.dialog?.isShowing == true } })
        val texts = AndroidHost.texts(dialogs().single().dialog!!.window!!.decorView)
        assertEquals(listOf(LOCATION, "127.0.0.1", PhysicalAddressHelper.internalIpAddress), texts)

        server.send(USER, "DisableIdentifyScreens", "[]")
        assertTrue("hidden", host.runUntil(5_000) { dialogs().isEmpty() })
    }

    /** While the details show, another EnableIdentifyScreens adds no second dialog, so one DisableIdentifyScreens hides them. */
    @Test
    fun aRepeatedEnableKeepsOneDialog() {
        pairDevice()
        server.send(USER, "EnableIdentifyScreens", """[["$USER"], true]""")
        assertTrue(host.runUntil(5_000) { dialogs().isNotEmpty() })
        host.run(1_000)
        server.send(USER, "EnableIdentifyScreens", """[["$USER"], true]""")
        host.run(1_000)
        assertEquals(1, dialogs().size)

        server.send(USER, "DisableIdentifyScreens", "[]")
        assertTrue("hidden", host.runUntil(5_000) { dialogs().isEmpty() })
    }
}
