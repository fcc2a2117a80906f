package com.dalbedex.android_tv

import android.graphics.BitmapFactory
import android.os.Looper
import android.util.Base64
import com.dalbedex.android_tv.common.SnapshotHolder
import com.dalbedex.android_tv.host.AndroidHost
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.observers.HandleLicenseExpiredEvent
import com.dalbedex.android_tv.observers.ReduceSnapshotQualityEvent
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import com.dalbedex.android_tv.presentation.pages.licenseExpired.LicenseExpiredFragment
import com.dalbedex.android_tv.presentation.pages.wait.WaitingFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J24: the pages and snapshot changes OriginActivity makes on the app's events. */
class EventPagesTest : AppTest() {
    @Test
    fun licenceExpiredPageIsShownThenRemoved() {
        host.launch(OriginActivity::class.java)
        // Nothing in the app posts this event yet; it is posted as its code would.
        EventBus.getDefault().post(HandleLicenseExpiredEvent(true))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.currentPage() is LicenseExpiredFragment)
        assertTrue(AndroidHost.texts(host.currentPage()!!.view).contains(host.app.getString(R.string.license_expiration_message)))

        EventBus.getDefault().post(HandleLicenseExpiredEvent(false))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.currentPage() is WaitingFragment)
    }

    @Test
    fun snapshotsAreSentImmediatelyAtTheRefreshRateTheServerSets() {
        pairDevice()
        assertTrue("a snapshot taken", host.runUntil(15_000) { SnapshotHolder.getLastImage() != null })
        val before = server.posts(USER).size
        fun screens() = server.posts(USER).drop(before).filter { it["Path"] == "/ImageCache/Post" }
            .flatMap { (it["Body"] as Map<*, *>)["screens"] as List<*> }.map { it as Map<*, *> }

        server.send(USER, "SetRefreshRate", "[\"\", 1000, 0, 0]")
        host.run(3_500)

        // One a second, where the status timer alone sends one every five seconds; each with the snapshot taken.
        assertTrue(screens().size >= 3)
        assertTrue(screens().all { (it["Image"] as? String).orEmpty().isNotEmpty() })
    }

    @Test
    fun snapshotQualityIsLowered() {
        pairDevice()
        val quality = OriginActivity.SNAPSHOT_QUALITY
        try {
            EventBus.getDefault().post(ReduceSnapshotQualityEvent())
            assertEquals(quality - 10, OriginActivity.SNAPSHOT_QUALITY)
            val earlier = SnapshotHolder.getLastImage()
            assertTrue(host.runUntil(15_000) { SnapshotHolder.getLastImage().let { it != null && it !== earlier } })
            val png = Base64.decode(SnapshotHolder.getLastImage(), Base64.DEFAULT)
            assertEquals(quality - 10, BitmapFactory.decodeByteArray(png, 0, png.size).width)
        } finally {
            OriginActivity.SNAPSHOT_QUALITY = quality
        }
    }
}
