package com.dalbedex.android_tv

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import com.dalbedex.android_tv.data.machine_actions.MachineActionReceiver
import com.dalbedex.android_tv.data.machine_actions.MachineActionsPlanner
import com.dalbedex.android_tv.data.machine_actions.ScheduledAppRestart
import com.dalbedex.android_tv.host.AppTest
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** J12: the machine schedule's actions run through the root shell at their time; the schedule is reported back. */
class MachineScheduleTest : AppTest() {
    private val suLog = File(System.getenv("SU_STUB_LOG") ?: "target/su-commands.log")
    private val suLogStart = suLog.length()
    private val alarms get() = host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val power get() = host.app.getSystemService(Context.POWER_SERVICE) as PowerManager

    @Test
    fun actionsRunAtTheSetTimeAndTheScheduleIsReportedBack() {
        pairDevice()
        val created = mutableListOf<String>()
        host.app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { created += activity.javaClass.name }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        shadowOf(power).setIsInteractive(false)
        // The schedule counts in minutes: the next whole minute with a few seconds to spare.
        val at = LocalDateTime.now().plusSeconds(5).truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)
        val (h, m) = at.hour to at.minute
        server.send(USER, "SetMachineSchedule", """[{"ScheduleType":0,"DisplaysOnTimeHour":$h,"DisplaysOnTimeMinute":$m,
            "DisplaysOffTimeHour":$h,"DisplaysOffTimeMinute":$m,"RestartTimeHour":$h,"RestartTimeMinute":$m,
            "ShutdownTimeHour":$h,"ShutdownTimeMinute":$m,"RestartAppTimeHour":$h,"RestartAppTimeMinute":$m}]""")
        host.run(1_000)

        server.send(USER, "FetchScheduleData", """["ctx-7"]""")
        assertTrue("schedule reported", host.runUntil(5_000) { report("ctx-7") != null })
        val report = report("ctx-7")!!
        assertEquals(0L, report["ScheduleType"])
        assertEquals(listOf(h, m, h, m), listOf("RestartTimeHour", "RestartTimeMinute", "DisplaysOffTimeHour", "DisplaysOffTimeMinute").map { (report[it] as Long).toInt() })

        val commands = listOf("input keyevent 224", "input keyevent 223", "reboot", "reboot -p")
        val restarted = { created.dropWhile { it != ScheduledAppRestart.RestartActivity::class.java.name }.contains(OriginActivity::class.java.name) }
        host.runUntil(Duration.between(LocalDateTime.now(), at).toMillis() + 20_000) {
            followDisplay()
            suCommands().containsAll(commands) && restarted()
        }
        assertEquals("display on, then off, then reboot, shutdown", commands, suCommands().filter { it in commands }.distinct())
        assertTrue("app restarted through its helper: $created", restarted())
    }

    @Test
    fun everyFormArmsItsNextTimeAndStaleOrEarlyAlarmsRunNothing() {
        pairDevice()
        val now = LocalDateTime.now()
        val later = now.plusHours(2).withMinute(15).truncatedTo(ChronoUnit.MINUTES)
        server.send(USER, "SetMachineSchedule", """[{"EnableRestart":true,"HourShutDown":${later.hour},"MinutesShutDown":15}]""")
        assertTrue("legacy form", host.runUntil(3_000) { armedAt() == epoch(later) })

        val tomorrow = now.toLocalDate().plusDays(1).atTime(10, 30)
        server.send(USER, "SetMachineSchedule", """[{"ScheduleType":1,"MachineDailySchedules":[{"DayOfWeek":${tomorrow.dayOfWeek.value % 7},
            "ScheduleActions":[{"ScheduleActionType":4,"ActionHour":10,"ActionMinute":30}]}]}]""")
        assertTrue("weekly form", host.runUntil(3_000) { armedAt() == epoch(tomorrow) })
        server.send(USER, "SetMachineSchedule", """[{"ScheduleType":7}]""")
        host.run(1_000)
        assertEquals("a rejected schedule keeps the armed one", epoch(tomorrow), armedAt())

        val armed = shadowOf(armedAlarm()!!.operation).savedIntent
        host.app.sendBroadcast(Intent(armed))
        host.app.sendBroadcast(Intent(armed).putExtra(MachineActionsPlanner.EXTRA_REVISION, "replaced"))
        host.app.sendBroadcast(Intent(armed).setAction("com.dalbedex.android_tv.OTHER"))
        host.run(2_000)
        assertEquals("nothing ran", emptyList<String>(), suCommands())
        assertEquals(epoch(tomorrow), armedAt())
    }

    /** The device's part: the display follows the key events the root shell was given. */
    private fun followDisplay() {
        when (suCommands().lastOrNull { it.startsWith("input keyevent 22") }) {
            "input keyevent 224" -> shadowOf(power).setIsInteractive(true)
            "input keyevent 223" -> shadowOf(power).setIsInteractive(false)
        }
    }

    /** The commands the root shell ran since the test began (`su -c CMD`). */
    private fun suCommands(): List<String> =
        if (!suLog.exists()) emptyList()
        else suLog.readText().drop(suLogStart.toInt()).lines().filter { it.startsWith("-c ") }.map { it.removePrefix("-c ").trim('\'') }

    @Suppress("UNCHECKED_CAST")
    private fun report(context: String) = server.posts(USER)
        .firstOrNull { it["Path"] == "/api/Client/ClientService/GetScheduleData/$context" }?.get("Body") as Map<String, Any?>?

    private fun armedAlarm() = shadowOf(alarms).scheduledAlarms.firstOrNull {
        it.operation != null && shadowOf(it.operation).savedIntent.component?.className == MachineActionReceiver::class.java.name
    }

    private fun armedAt() = armedAlarm()?.triggerAtMs

    private fun epoch(time: LocalDateTime) = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
