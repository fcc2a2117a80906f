package com.dalbedex.android_tv

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import com.dalbedex.android_tv.client.enumerations.PlaybackSource
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.data.schedule.ScheduleAlarmReceiver
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.pages.demonstration.DemonstrationFragment
import com.dalbedex.android_tv.presentation.pages.wait.WaitingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** J11: playlist schedules from the server play from their start to their end. */
class PlaylistScheduleTest : AppTest() {

    @Test
    fun scheduleFromServerPlaysItsPlaylistBetweenStartAndEnd() {
        addImagePlaylists()
        writeSchedules()
        pairDevice()
        val start = LocalTime.now().plusSeconds(6)
        writeSchedules(daily(1, start, start.plusSeconds(5)))

        server.send(USER, "ScheduleUpdated", pushed(1))
        assertTrue("schedule stored", host.runUntil(5_000) { UnitOfWork().schedulesRepository.getOne(1) != null })
        assertTrue("waiting before the start", host.currentPage() is WaitingFragment)

        assertTrue("playback at the start", host.runUntil(10_000) { host.currentPage() is DemonstrationFragment })
        assertEquals(FIRST, SharedPreferencesManager.getPlayingPlaylistTitle())

        assertTrue("waiting page at the end", host.runUntil(10_000) { host.currentPage() is WaitingFragment })
        assertEquals(null, SharedPreferencesManager.getPlayingPlaylist())
    }

    @Test
    fun anActiveScheduleStartsAtOnceAndTakesOverWhenAnOverlappingOneEnds() {
        addImagePlaylists()
        writeSchedules()
        pairDevice()
        val now = LocalTime.now()
        writeSchedules(daily(1, now.minusMinutes(1), now.plusSeconds(20)), daily(2, now.plusSeconds(8), now.plusSeconds(14), playlist = 4))

        server.send(USER, "ScheduleUpdated", pushed(2))
        assertTrue("already active: plays at once", host.runUntil(8_000) { SharedPreferencesManager.getPlayingPlaylistTitle() == FIRST })
        assertTrue(host.runUntil(5_000) { host.currentPage() is DemonstrationFragment })
        assertTrue("the later start takes over", host.runUntil(12_000) { SharedPreferencesManager.getPlayingPlaylistTitle() == SECOND })
        assertTrue("back to the one still active", host.runUntil(8_000) { SharedPreferencesManager.getPlayingPlaylistTitle() == FIRST })
        assertTrue(host.currentPage() is DemonstrationFragment)
        assertTrue("the last end stops playback", host.runUntil(10_000) { host.currentPage() is WaitingFragment })
    }

    @Test
    fun aManualStopHoldsForTheOccurrenceAndBootArmsTheNextOne() {
        addImagePlaylists()
        writeSchedules()
        pairDevice()
        val now = LocalTime.now()
        writeSchedules(daily(1, now.minusMinutes(1), now.plusSeconds(14)))
        server.send(USER, "ScheduleUpdated", pushed(1))
        assertTrue(host.runUntil(10_000) { host.currentPage() is DemonstrationFragment })

        server.send(USER, "HandlePlaylist", """[{"PlayerHandlingType":5,"ScreenId":"","NotifyIconTitle":"","NotifyIconText":""}]""")
        assertTrue("stopped by the operator", host.runUntil(5_000) { host.currentPage() is WaitingFragment })
        host.app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        host.run(2_000)
        assertTrue("a time change does not restart the stopped occurrence", host.currentPage() is WaitingFragment)
        assertEquals(PlaybackSource.ManualStopped, SharedPreferencesManager.getPlaybackSource())
        assertTrue("override ends with the occurrence", host.runUntil(15_000) { SharedPreferencesManager.getPlaybackSource() == PlaybackSource.None })

        // A reboot loses the alarms; BOOT_COMPLETED arms the next start again.
        val alarms = host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        shadowOf(alarms).scheduledAlarms.forEach { alarms.cancel(it.operation) }
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val todayStart = LocalDate.now().atTime(now.minusMinutes(1).withNano(0))
        val nextStart = if (todayStart.isAfter(LocalDateTime.now())) todayStart else todayStart.plusDays(1)
        assertTrue("next start armed again", host.runUntil(5_000) {
            shadowOf(alarms).scheduledAlarms.any {
                shadowOf(it.operation).savedIntent.component?.className == ScheduleAlarmReceiver::class.java.name &&
                    it.triggerAtMs == nextStart.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }
        })
    }

    private fun pushed(id: Int) =
        """[{"Schedule":{"${'$'}schedule":$id},"ScheduleActionType":1,"ScreenId":"","NotifyIconTitle":"","NotifyIconText":""}]"""

    private fun daily(id: Int, start: LocalTime, end: LocalTime, playlist: Int = 3) =
        """{"Id":$id,"PlaylistId":$playlist,"ScheduleType":1,"On":true,"AllDay":false,
           "StartTime":"${start.format(TIME)}","EndTime":"${end.format(TIME)}","DateCreated":"2024-01-0${id}T00:00:00"}"""

    private fun writeSchedules(vararg schedules: String) =
        File(dataDir, "schedules.json").writeText(schedules.joinToString(",", "[", "]"))

    /** Two one-image playlists, so that schedule playback needs no more than an image on screen. */
    private fun addImagePlaylists() {
        val file = File(dataDir, "playlists.json")
        val playlists = listOf(3 to FIRST, 4 to SECOND).joinToString(",") { (id, title) ->
            """{"Id": $id, "PlaylistTitle": "$title", "IsActive": true, "IsRepeated": true, "Transition": 0,
                "PlaylistItems": [{"Id": ${id}1, "PlaylistItemType": 1, "PlaylistItemTitle": "Image", "Duration": "00:00:05",
                "Position": 1, "PlaylistFileName": "sample-image.png",
                "PlaylistItemLinks": [{"Id": ${id}11, "FileId": "5b0c2a10-0001-4c1e-8a00-000000000001", "IsFile": true}]}]}"""
        }
        file.writeText(file.readText().trimEnd().removeSuffix("]") + ",$playlists]")
    }

    companion object {
        private val TIME = DateTimeFormatter.ofPattern("HH:mm:ss")
        private const val FIRST = "Schedule sample"
        private const val SECOND = "Second sample"
    }
}
