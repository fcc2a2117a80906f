/*
 * Checks PlaybackStateCoordinator when an operator starts a playlist during an active schedule
 * occurrence. The manual start takes playback, and the schedule's start and stop calls for that
 * occurrence return false and leave it playing. Source, status and title are read back through
 * SharedPreferencesManager. Once that occurrence is over, the schedule's next start call returns
 * true and plays its own playlist again.
 */
package com.dalbedex.android_tv.domain.playback

import com.dalbedex.android_tv.client.enumerations.PlaybackSource
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicyTest.Companion.DAILY
import com.dalbedex.android_tv.domain.schedule.ScheduleTimePolicyTest.Companion.schedule
import com.dalbedex.android_tv.host.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** Who owns playback when an operator starts a playlist during a schedule's occurrence. */
class PlaybackStateCoordinatorTest : AppTest() {

    @Test
    fun aManualStartHoldsTheOccurrenceUntilItsEnd() {
        val now = LocalTime.now()
        val format = DateTimeFormatter.ofPattern("HH:mm:ss")
        // The window runs from a minute ago to an hour ahead, so the schedule is active now; times
        // are written as HH:mm:ss strings like the stored ones.
        val active = schedule(DAILY, now.minusMinutes(1).format(format), now.plusHours(1).format(format))
            .apply { playlist = Playlist(id = 3, playlistTitle = "Scheduled") }
        // Stored so the coordinator can look the schedule up.
        UnitOfWork().schedulesRepository.reWriteAll(listOf(active))

        PlaybackStateCoordinator.startManual(Playlist(id = 9, playlistTitle = "Manual"))
        assertFalse("the schedule may not take this occurrence back", PlaybackStateCoordinator.startSchedule(active, "alarm"))
        // The occurrence's end leaves the operator's playlist playing.
        assertFalse(PlaybackStateCoordinator.stopSchedule(active, "alarm"))
        // The stored source stays ManualStart after the schedule's stop call.
        assertEquals(PlaybackSource.ManualStart, SharedPreferencesManager.getPlaybackSource())
        assertEquals(ScreenContentStatus.Playing, SharedPreferencesManager.getScreenContentStatus())
        assertEquals("Manual", SharedPreferencesManager.getPlayingPlaylistTitle())
        // The next start of the schedule plays it again.
        assertTrue(PlaybackStateCoordinator.startSchedule(active, "alarm"))
        assertEquals("Scheduled", SharedPreferencesManager.getPlayingPlaylistTitle())
    }
}
