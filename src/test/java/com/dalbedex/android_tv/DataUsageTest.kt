package com.dalbedex.android_tv

import android.os.Looper
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats
import java.time.Duration

/** J22: the device's sent and received bytes are added up per month in the preferences. */
class DataUsageTest : AppTest() {
    private val mb = 1024 * 1024

    private fun traffic(sentMb: Int, receivedMb: Int) {
        ShadowTrafficStats.setTotalTxBytes(sentMb * mb)
        ShadowTrafficStats.setTotalRxBytes(receivedMb * mb)
    }

    private fun monthlyMb() = SharedPreferencesManager.getDoubleValue("LastMBUsage")

    /** The stored state of an earlier run: its month's start, the counters then, and the total so far. */
    private fun stored(startDate: Long, sentBaseMb: Int, receivedBaseMb: Int, totalMb: Double) {
        SharedPreferencesManager.saveLongValue("StartDate", startDate)
        SharedPreferencesManager.saveLongValue("InitialTxBytes", sentBaseMb.toLong() * mb)
        SharedPreferencesManager.saveLongValue("InitialRxBytes", receivedBaseMb.toLong() * mb)
        SharedPreferencesManager.saveDoubleValue("LastMBUsage", totalMb)
    }

    private fun startPlayerAndPoll() {
        host.launch(OriginActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    }

    @Before
    fun noTrafficYet() = traffic(0, 0)

    @Test
    fun sentAndReceivedBytesAddUpToTheMonthlyTotal() {
        startPlayerAndPoll()
        assertEquals(0.0, monthlyMb(), 0.001)

        traffic(sentMb = 3, receivedMb = 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        assertEquals(5.0, monthlyMb(), 0.001)
    }

    @Test
    fun usageBeforeThisStartIsNotCountedTwice() {
        traffic(sentMb = 70, receivedMb = 40) // the counters went on while the app was off
        stored(System.currentTimeMillis(), sentBaseMb = 10, receivedBaseMb = 10, totalMb = 25.0)

        startPlayerAndPoll()
        assertEquals(25.0, monthlyMb(), 0.001)

        traffic(sentMb = 71, receivedMb = 41)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(27.0, monthlyMb(), 0.001)
    }

    @Test
    fun aNewMonthStartsFromZero() {
        traffic(sentMb = 50, receivedMb = 50)
        val lastMonth = System.currentTimeMillis() - Duration.ofDays(40).toMillis()
        stored(lastMonth, sentBaseMb = 0, receivedBaseMb = 0, totalMb = 900.0)

        startPlayerAndPoll()

        assertEquals(0.0, monthlyMb(), 0.001)
        assertTrue(SharedPreferencesManager.getLongValue("StartDate") > lastMonth)
        assertEquals(50L * mb, SharedPreferencesManager.getLongValue("InitialTxBytes"))
    }
}
