/*
 * Drives a paired device through the server's settings commands and checks their effects: requests
 * posted back to the server, stored preferences, machine data, Android mode, page rotation and log
 * output. The reported helper scans the USER posts for a path whose body holds a named field with
 * an exact value. The second test sends each command kind twice, with a one-second pause between
 * rounds, so that a repeat can be seen to take effect.
 */
package com.dalbedex.android_tv

import android.content.pm.ActivityInfo
import com.dalbedex.android_tv.client.helpers.ScreenOrientationHelper
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.pages.Orientable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import timber.log.Timber
import java.util.Collections

/** J13: the server's settings commands (RenameLocationAsync, CategoryChanged, ChangeAndroidModeAsync, RotateScreenAsync, ZoomChanged, ReadServerMessage). */
class SettingsCommandsTest : AppTest() {
    /**
     * A getter rather than a stored value, so each access reads the page shown at that moment; it
     * throws if that page is not Orientable or has no target view.
     */
    private val rotatedView get() = (host.currentPage() as Orientable).getOrientationTargetView()!!

    /**
     * Field names match ignoring case, so a body key "newTitle" counts for "NewTitle", but the
     * value must be equal.
     */
    private fun reported(path: String, field: String, value: Any) =
        server.posts(USER).any { it["Path"] == path && (it["Body"] as? Map<*, *>)?.entries?.any { e -> e.key.toString().equals(field, true) && e.value == value } == true }

    @Test
    fun settingsAreStoredReportedAndApplied() {
        // Synchronized so that appends from threads other than the test thread do not collide.
        val logged = Collections.synchronizedList(mutableListOf<String>())
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logged += message }
        }
        Timber.plant(tree)
        try {
            pairDevice()
            server.send(USER, "RenameLocationAsync", """["Hall B"]""")
            server.send(USER, "CategoryChanged", "[7]")
            server.send(USER, "ChangeAndroidModeAsync", "[1]")
            server.send(USER, "RotateScreenAsync", "[1]")
            server.send(USER, "ZoomChanged", "[3]")
            server.send(USER, "ReadServerMessage", """["Maintenance at noon"]""")

            assertTrue("location reported", host.runUntil(10_000) {
                reported("/api/Machine/UpdateMachineTitle", "NewTitle", "Hall B") &&
                    reported("/api/Monitor/UpdateMonitorTitle", "Title", "Hall B")
            })
            // Only posts after this index count, so a status post sent before the rename cannot
            // satisfy the next check.
            val from = server.posts(USER).size
            assertTrue("status names the new location", host.runUntil(10_000) {
                server.posts(USER).drop(from).any { it["Path"] == "/ImageCache/Post" && (it["Body"] as Map<*, *>)["machineName"] == "Hall B" &&
                    ((it["Body"] as Map<*, *>)["screens"] as List<*>).all { screen -> (screen as Map<*, *>)["ScreenName"] == "Hall B" } }
            })
            assertEquals("Hall B", SharedPreferencesManager.getValue("locationName"))
            assertEquals("Hall B", SharedPreferencesManager.getValue("monitor_title"))
            assertEquals(7, runBlocking { MachineManager.getMachineData() }!!.categoryId)
            assertTrue(MachineManager.isMaintenanceAndroidMode())
            assertEquals("3", SharedPreferencesManager.getValue("zoomType"))
            // RotateScreenAsync with 1 gives 90 degrees; the second test expects 270 for 3 and 180
            // for 2.
            assertEquals("portrait", 90f, rotatedView.rotation)
            ScreenOrientationHelper.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
            assertTrue("reverse portrait from the orientation helper", host.runUntil(10_000) { rotatedView.rotation == 270f })
            assertTrue(logged.any { it.contains("Maintenance at noon") })
        } finally {
            // Done in finally so the tree stops collecting messages for later tests even when an
            // assertion fails.
            Timber.uproot(tree)
        }
    }

    /** Each command closes its own guard for a moment only: a later command of the same kind is handled again. */
    @Test
    fun laterCommandsOfTheSameKindAreHandledAgain() {
        pairDevice()
        server.send(USER, "RotateScreenAsync", "[3]")
        server.send(USER, "CategoryChanged", "[5]")
        server.send(USER, "RenameLocationAsync", """["Hall B"]""")
        assertTrue("portrait, flipped", host.runUntil(10_000) { rotatedView.rotation == 270f })
        assertTrue(host.runUntil(10_000) { reported("/api/Machine/UpdateMachineTitle", "NewTitle", "Hall B") })
        // The pause lets the first round settle before the same command kinds are sent again.
        host.run(1_000)

        server.send(USER, "RotateScreenAsync", "[2]")
        server.send(USER, "CategoryChanged", "[6]")
        server.send(USER, "RenameLocationAsync", """["Hall C"]""")
        // A translationX of 0 also checks that the landscape result keeps no offset from the
        // earlier portrait rotation.
        assertTrue("landscape, flipped", host.runUntil(10_000) { rotatedView.rotation == 180f && rotatedView.translationX == 0f })
        assertTrue(host.runUntil(10_000) { reported("/api/Machine/UpdateMachineTitle", "NewTitle", "Hall C") })
        // Polled because the category may be stored after the rename has already been reported.
        assertTrue("category", host.runUntil(5_000) { runBlocking { MachineManager.getMachineData() }!!.categoryId == 6 })
    }
}
