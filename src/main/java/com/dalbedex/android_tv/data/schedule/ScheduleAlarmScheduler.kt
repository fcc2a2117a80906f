/*
 * Keeps AlarmManager alarms in step with the stored schedules. rescheduleAll loads every schedule
 * from the repository, optionally replacing one with an override. It cancels the alarms for the
 * ids remembered in shared preferences, works out the next Start and Stop trigger for each
 * schedule from its type, and registers a broadcast alarm aimed at ScheduleAlarmReceiver for each
 * future trigger; triggers already due are dispatched at once instead. Each PendingIntent is keyed
 * by a request code built from schedule id and event, so cancellation can rebuild a matching one
 * without the extras. Receivers recover the event and the schedule JSON through isAlarmIntent,
 * parseEvent and parseSchedule.
 */
package com.dalbedex.android_tv.data.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbedex.android_tv.client.enumerations.ScheduleType
import com.dalbedex.android_tv.client.enumerations.TokenEvent
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.models.ScheduleTrigger
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.data.convertors.DateTimeConverter
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.domain.schedule.WeeklyScheduleAlarmPolicy
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import timber.log.Timber

/**
 * Holds no state in memory. The only persisted state is the id list under KEY_SCHEDULED_IDS, which
 * cancelAllKnownAlarms reads to find which alarms to clear.
 */
object ScheduleAlarmScheduler {
    private const val TAG = "ScheduleAlarmScheduler"
    private const val ACTION_ALARM_TRIGGER = "com.dalbedex.android_tv.ACTION_SCHEDULE_ALARM_TRIGGER"
    private const val EXTRA_EVENT = "event"
    private const val EXTRA_SCHEDULE_JSON = "scheduleJson"
    /**
     * The preference value is a JSON array of distinct ids in ascending order, written by
     * saveScheduledIds.
     */
    private const val KEY_SCHEDULED_IDS = "scheduled_alarm_schedule_ids"

    fun rescheduleAll(context: Context, overrideSchedule: Schedule? = null) {
        Timber.tag(TAG).i("rescheduleAll() START; overrideScheduleId=%s", overrideSchedule?.id)

        val scheduleQueue = loadSchedules(overrideSchedule)
        cancelAllKnownAlarms(context)

        // A schedule adds its id once per non-null trigger, so the set collapses those repeats
        // while keeping processing order.
        val scheduledIds = linkedSetOf<Int>()
        for (schedule in scheduleQueue) {
            Timber.tag(TAG).i("rescheduleAll() processing scheduleId=%s", schedule.id)
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i("ScheduleAlarmScheduler.rescheduleAll processing schedule=${TestLog.scheduleSummary(schedule)}")
            }
            val nextTriggerTimeList = createNextTriggers(schedule)
            if (nextTriggerTimeList.isEmpty()) {
                Timber.tag(TAG).w("rescheduleAll() no triggers for scheduleId=%s", schedule.id)
                TestLog.w("ScheduleAlarmScheduler.rescheduleAll no triggers schedule=${TestLog.scheduleSummary(schedule)}")
                continue
            }
            for (trigger in nextTriggerTimeList) {
                // The id is recorded before scheduling, so it is saved even when
                // scheduleTriggerAlarm dispatches the trigger immediately, skips it or fails. A
                // schedule whose triggers are all null is never recorded.
                trigger?.let {
                    scheduledIds.add(schedule.id)
                    scheduleTriggerAlarm(context, it)
                }
            }
        }
        saveScheduledIds(scheduledIds.toList())
        logAllSchedules(scheduleQueue)
        Timber.tag(TAG).i("rescheduleAll() END; scheduledIds=%s", scheduledIds)
    }

    /**
     * Clears both event alarms for one id and drops that id from the saved list. The repository
     * itself is not touched.
     */
    fun cancelSchedule(context: Context, scheduleId: Int) {
        Timber.tag(TAG).i("cancelSchedule() scheduleId=%s", scheduleId)
        cancelAlarmInternal(context, scheduleId, TokenEvent.Start)
        cancelAlarmInternal(context, scheduleId, TokenEvent.Stop)
        removeScheduledId(scheduleId)
    }

    /**
     * The override replaces every stored schedule with its id, or is simply appended if there is
     * none. sortedBy is stable and puts null keys first, so schedules whose dateCreated does not
     * convert come first, and the rest run oldest first. Ties keep the repository order.
     */
    private fun loadSchedules(overrideSchedule: Schedule?): ConcurrentLinkedQueue<Schedule> {
        Timber.tag(TAG).i("loadSchedules()")

        val schedules = UnitOfWork().schedulesRepository.getAll().toMutableList()
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("ScheduleAlarmScheduler.loadSchedules beforeOverride override=${TestLog.scheduleSummary(overrideSchedule)} all=${schedules.map(TestLog::scheduleSummary)}")
        }
        if (overrideSchedule != null) {
            schedules.removeAll { it.id == overrideSchedule.id }
            schedules.add(overrideSchedule)
        }
        val sorted = schedules.sortedBy { schedule ->
            DateTimeConverter.convertStringToDate(schedule.dateCreated)
        }

        val queue = ConcurrentLinkedQueue<Schedule>().apply { addAll(sorted) }
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("ScheduleAlarmScheduler.loadSchedules queue=${queue.map(TestLog::scheduleSummary)}")
        }
        return queue
    }

    /**
     * Past or current triggers are dispatched synchronously through ScheduleDispatcher and get no
     * alarm. For example, a daily all-day Start set to today's midnight is always in the past, so
     * it is dispatched on every reschedule.
     */
    private fun scheduleTriggerAlarm(context: Context, trigger: ScheduleTrigger) {
        val schedule = trigger.schedule
        val triggerTime = trigger.triggerTime
        if (schedule == null || triggerTime == null) {
            Timber.tag(TAG)
                .e("scheduleTriggerAlarm() skipped because schedule or triggerTime is null. event=%s", trigger.tokenEvent)
            return
        }

        val now = System.currentTimeMillis()
        val triggerAtMillis = triggerTime.time
        // The same request code is recomputed inside buildPendingIntent, and it is what
        // cancelAlarmInternal must reproduce to find this alarm.
        val requestCode = buildRequestCode(schedule.id, trigger.tokenEvent)

        Timber.tag(TAG).i(
            "scheduleTriggerAlarm() scheduleId=%s, event=%s, triggerTime=%s, now=%s, delayMs=%s, requestCode=%s",
            schedule.id,
            trigger.tokenEvent,
            triggerTime,
            Date(now),
            triggerAtMillis - now,
            requestCode
        )

        if (triggerAtMillis <= now) {
            Timber.tag(TAG)
                .w(
                    "scheduleTriggerAlarm() trigger is in the past or now; dispatching immediately. scheduleId=%s, event=%s, triggerTime=%s, now=%s",
                    schedule.id,
                    trigger.tokenEvent,
                    triggerTime,
                    Date(now)
                )
            ScheduleDispatcher.dispatchTrigger(context, trigger.tokenEvent, schedule)
            return
        }

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = buildPendingIntent(context, schedule, trigger.tokenEvent)

        try {
            // canScheduleExactAlarms exists only from API 31. Earlier versions need no permission
            // for exact alarms, so exact scheduling is assumed there.
            val canExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.canScheduleExactAlarms()
            } else {
                true
            }
            if (canExact) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                Timber.tag(TAG).i(
                    "scheduleTriggerAlarm() exact alarm scheduled. scheduleId=%s, event=%s, requestCode=%s",
                    schedule.id,
                    trigger.tokenEvent,
                    requestCode
                )
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i("ScheduleAlarmScheduler.scheduleTriggerAlarm.exactScheduled event=${trigger.tokenEvent} requestCode=$requestCode schedule=${TestLog.scheduleSummary(schedule)}")
                }
            } else {
                Timber.tag(TAG).w(
                    "scheduleTriggerAlarm() exact alarms are not allowed; fallback to inexact alarm. scheduleId=%s, event=%s",
                    schedule.id,
                    trigger.tokenEvent
                )
                // The inexact variant still wakes the device in idle, but the system may deliver
                // it later than triggerAtMillis.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                Timber.tag(TAG).i(
                    "scheduleTriggerAlarm() inexact fallback alarm scheduled. scheduleId=%s, event=%s, requestCode=%s",
                    schedule.id,
                    trigger.tokenEvent,
                    requestCode
                )
                TestLog.w(
                    "ScheduleAlarmScheduler.scheduleTriggerAlarm.inexactScheduled event=${trigger.tokenEvent} requestCode=$requestCode schedule=${TestLog.scheduleSummary(schedule)}"
                )
            }
        } catch (t: Throwable) {
            Timber.tag(TAG).e(
                t,
                "scheduleTriggerAlarm() failed for scheduleId=%s, event=%s, requestCode=%s",
                schedule.id,
                trigger.tokenEvent,
                requestCode
            )
            TestLog.e(
                t,
                "ScheduleAlarmScheduler.scheduleTriggerAlarm failed event=${trigger.tokenEvent} requestCode=$requestCode schedule=${TestLog.scheduleSummary(schedule)}"
            )
        }
    }

    /**
     * The whole schedule is serialized into the intent, so the receiver acts on the snapshot taken
     * when the alarm was set, not on later repository changes. FLAG_UPDATE_CURRENT replaces the
     * extras of an existing PendingIntent with the same request code, so rescheduling one event
     * overwrites its previous alarm.
     */
    private fun buildPendingIntent(context: Context, schedule: Schedule, event: TokenEvent): PendingIntent {
        val requestCode = buildRequestCode(schedule.id, event)
        val intent = Intent(context, ScheduleAlarmReceiver::class.java).apply {
            action = ACTION_ALARM_TRIGGER
            putExtra(EXTRA_EVENT, event.name)
            putExtra(EXTRA_SCHEDULE_JSON, Gson().toJson(schedule))
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * PendingIntent matching ignores extras, so an intent with the same component and action, plus
     * the same request code, matches the one built by buildPendingIntent. Calling getBroadcast
     * here creates a PendingIntent if none exists, and both the alarm and the PendingIntent are
     * then cancelled.
     */
    private fun cancelAlarmInternal(context: Context, scheduleId: Int, event: TokenEvent) {
        val requestCode = buildRequestCode(scheduleId, event)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ScheduleAlarmReceiver::class.java).apply {
            action = ACTION_ALARM_TRIGGER
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        am.cancel(pendingIntent)
        pendingIntent.cancel()

        Timber.tag(TAG).i(
            "cancelAlarmInternal() canceled scheduleId=%s, event=%s, requestCode=%s",
            scheduleId,
            event,
            requestCode
        )
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("ScheduleAlarmScheduler.cancelAlarmInternal scheduleId=$scheduleId event=$event requestCode=$requestCode")
        }
    }

    /**
     * Only ids present in preferences are cancelled. An alarm whose id is missing from the list,
     * for example after a parse error in readScheduledIds, is left in place. The list is emptied
     * afterwards.
     */
    private fun cancelAllKnownAlarms(context: Context) {
        val scheduledIds = readScheduledIds()
        Timber.tag(TAG).i("cancelAllKnownAlarms() scheduledIds=%s", scheduledIds)
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("ScheduleAlarmScheduler.cancelAllKnownAlarms scheduledIds=$scheduledIds")
        }
        for (scheduleId in scheduledIds) {
            cancelAlarmInternal(context, scheduleId, TokenEvent.Start)
            cancelAlarmInternal(context, scheduleId, TokenEvent.Stop)
        }
        saveScheduledIds(emptyList())
    }

    // Request code is unique per schedule and event: id * 10 + event code
    private fun buildRequestCode(scheduleId: Int, event: TokenEvent): Int {
        val eventCode = when (event) {
            TokenEvent.Start -> 1
            TokenEvent.Stop -> 2
        }
        // For example, schedule id 12 gives 121 for Start and 122 for Stop.
        return (scheduleId * 10) + eventCode
    }

    private fun saveScheduledIds(ids: List<Int>) {
        // For example, ids [5, 3, 5] are stored as [3,5].
        val json = Gson().toJson(ids.distinct().sorted())
        SharedPreferencesManager.saveValue(KEY_SCHEDULED_IDS, json)
        Timber.tag(TAG).i("saveScheduledIds() ids=%s", ids.distinct().sorted())
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("ScheduleAlarmScheduler.saveScheduledIds ids=${ids.distinct().sorted()}")
        }
    }

    private fun readScheduledIds(): List<Int> {
        val json = SharedPreferencesManager.getValue(KEY_SCHEDULED_IDS)
        // A missing value reads as an empty string and yields no ids. Unparseable JSON also yields
        // an empty list after logging.
        if (json.isEmpty()) return emptyList()
        return runCatching {
            Gson().fromJson<List<Int>>(json, object : TypeToken<List<Int>>() {}.type) ?: emptyList()
        }.getOrElse { t ->
            Timber.tag(TAG).e(t, "readScheduledIds() parse error; json=%s", json)
            emptyList()
        }
    }

    private fun removeScheduledId(scheduleId: Int) {
        // Every occurrence of the id is removed, and the remainder is rewritten through
        // saveScheduledIds, which sorts and dedupes it again.
        val updated = readScheduledIds().toMutableList().apply { removeAll { it == scheduleId } }
        saveScheduledIds(updated)
        Timber.tag(TAG).i("removeScheduledId() scheduleId=%s; updated=%s", scheduleId, updated)
    }

    /**
     * A null intent, or one with any other action, returns false.
     */
    fun isAlarmIntent(intent: Intent?): Boolean = intent?.action == ACTION_ALARM_TRIGGER

    /**
     * Returns null when the intent or the extra is missing. A name that matches no TokenEvent
     * makes valueOf throw, which is caught, logged and turned into null.
     */
    fun parseEvent(intent: Intent?): TokenEvent? {
        val eventString = intent?.getStringExtra(EXTRA_EVENT) ?: return null
        return runCatching { TokenEvent.valueOf(eventString) }
            .getOrElse { t ->
                Timber.tag(TAG).e(t, "parseEvent() invalid eventString=%s", eventString)
                null
            }
    }

    /**
     * Returns the schedule snapshot written by buildPendingIntent. A missing extra or malformed
     * JSON gives null.
     */
    fun parseSchedule(intent: Intent?): Schedule? {
        val json = intent?.getStringExtra(EXTRA_SCHEDULE_JSON) ?: return null
        return runCatching { Gson().fromJson(json, Schedule::class.java) }
            .getOrElse { t ->
                Timber.tag(TAG).e(t, "parseSchedule() failed")
                null
            }
    }

    private fun createNextTriggers(schedule: Schedule?): List<ScheduleTrigger?> {
        // Maps the schedule's scheduleType to the enum entry with the same value. A null schedule,
        // or a value matching no entry, leaves handlingType null.
        val handlingType = ScheduleType.values().firstOrNull { schedule != null && it.value == schedule.scheduleType }
        Timber.tag(TAG).i("createNextTriggers() handlingType=%s; scheduleId=%s", handlingType, schedule?.id)
        val result: List<ScheduleTrigger?> = when (handlingType) {
            // The non-null assertions cannot fail, because handlingType is non-null only when
            // schedule is non-null.
            ScheduleType.Daily -> createDailyTriggers(schedule!!)
            ScheduleType.Weekly -> createWeeklyTriggers(schedule!!)
            ScheduleType.ByDate -> createByDateTriggers(schedule!!)
            // Returns straight away, so the verbose trigger log below is skipped for unknown
            // types.
            null -> return emptyList()
        }
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("ScheduleAlarmScheduler.createNextTriggers schedule=${TestLog.scheduleSummary(schedule)} handlingType=$handlingType triggers=${result.map { "${it?.tokenEvent}:${it?.triggerTime}" }}")
        }
        return result
    }

    /**
     * Start and Stop are computed independently, so their order can be reversed. At 10:00 with a
     * 09:00 to 17:00 window, Stop is today at 17:00 and Start is tomorrow at 09:00.
     */
    private fun createDailyTriggers(schedule: Schedule): List<ScheduleTrigger> {
        Timber.tag(TAG).i("createDailyTriggers() scheduleId=%s", schedule.id)

        val now = LocalDateTime.now()
        Timber.tag(TAG).i("createDailyTriggers() now=%s, zone=%s", now, ZoneId.systemDefault())

        // All-day schedules span today's midnight to the next midnight. Only the Stop alarm is
        // ever set for the future; Start is dispatched immediately.
        if (schedule.allDay) {
            val startOfToday = now.toLocalDate().atStartOfDay()
            val endOfToday = now.toLocalDate().plusDays(1).atStartOfDay()

            Timber.tag(TAG).i(
                "createDailyTriggers() ALL_DAY startOfToday=%s, endOfToday=%s",
                startOfToday,
                endOfToday
            )

            val startTrigger = ScheduleTrigger().apply {
                this.schedule = schedule
                this.tokenEvent = TokenEvent.Start
                this.triggerTime = Date.from(startOfToday.atZone(ZoneId.systemDefault()).toInstant())
            }

            val stopTrigger = ScheduleTrigger().apply {
                this.schedule = schedule
                this.tokenEvent = TokenEvent.Stop
                this.triggerTime = Date.from(endOfToday.atZone(ZoneId.systemDefault()).toInstant())
            }

            return listOf(startTrigger, stopTrigger)
        }

        // LocalTime.parse expects ISO text such as 09:00 or 09:00:30. Anything else throws
        // DateTimeParseException, which is not caught here and leaves rescheduleAll.
        val startLocalTime = LocalTime.parse(schedule.startTime)
        val endLocalTime = LocalTime.parse(schedule.endTime)

        Timber.tag(TAG).i(
            "createDailyTriggers() startLocalTime=%s, endLocalTime=%s",
            startLocalTime,
            endLocalTime
        )

        val nextStartTrigger = getNextDailyTriggerTime(startLocalTime, now)
        val nextEndTrigger = getNextDailyTriggerTime(endLocalTime, now)

        Timber.tag(TAG).i(
            "createDailyTriggers() nextStartTrigger=%s, nextEndTrigger=%s",
            nextStartTrigger,
            nextEndTrigger
        )

        val startTrigger = ScheduleTrigger().apply {
            this.schedule = schedule
            this.tokenEvent = TokenEvent.Start
            this.triggerTime = nextStartTrigger
        }

        val stopTrigger = ScheduleTrigger().apply {
            this.schedule = schedule
            this.tokenEvent = TokenEvent.Stop
            this.triggerTime = nextEndTrigger
        }

        return listOf(startTrigger, stopTrigger)
    }

    /**
     * A time equal to now counts as passed. At exactly 08:00:00 a trigger of 08:00 rolls to
     * tomorrow, and at 07:59 it stays today. The result is converted through the system default
     * zone.
     */
    private fun getNextDailyTriggerTime(triggerLocalTime: LocalTime, currentDateTime: LocalDateTime): Date {
        var candidate = LocalDateTime.of(currentDateTime.toLocalDate(), triggerLocalTime)
        if (!candidate.isAfter(currentDateTime)) {
            candidate = candidate.plusDays(1)
        }

        Timber.tag(TAG).i(
            "getNextDailyTriggerTime() triggerLocalTime=%s, currentDateTime=%s, candidate=%s, zone=%s",
            triggerLocalTime,
            currentDateTime,
            candidate,
            ZoneId.systemDefault()
        )

        return Date.from(candidate.atZone(ZoneId.systemDefault()).toInstant())
    }

    /**
     * Next-occurrence logic is left to WeeklyScheduleAlarmPolicy. A null result produces no
     * triggers, and the returned local date-times are read in the system default zone.
     */
    private fun createWeeklyTriggers(schedule: Schedule): List<ScheduleTrigger> {
        Timber.tag(TAG).i("createWeeklyTriggers() scheduleId=%s", schedule.id)

        val times = WeeklyScheduleAlarmPolicy.nextTriggers(schedule) ?: return emptyList()
        val zone = ZoneId.systemDefault()

        Timber.tag(TAG).i(
            "createWeeklyTriggers() nextStart=%s, nextStop=%s",
            times.nextStart,
            times.nextStop
        )

        val startTrigger = ScheduleTrigger().apply {
            this.schedule = schedule
            this.tokenEvent = TokenEvent.Start
            this.triggerTime = Date.from(times.nextStart.atZone(zone).toInstant())
        }

        val stopTrigger = ScheduleTrigger().apply {
            this.schedule = schedule
            this.tokenEvent = TokenEvent.Stop
            this.triggerTime = Date.from(times.nextStop.atZone(zone).toInstant())
        }

        return listOf(startTrigger, stopTrigger)
    }

    private fun createByDateTriggers(schedule: Schedule): List<ScheduleTrigger> {
        Timber.tag(TAG).i("createByDateTriggers() scheduleId=%s", schedule.id)

        // Without a convertible start date there are no triggers. A missing end date falls back to
        // the start date, giving a single-day range.
        val startDate = DateTimeConverter.convertStringToDate(schedule.startDate) ?: return emptyList()
        var endDate = DateTimeConverter.convertStringToDate(schedule.endDate) ?: startDate

        // For all-day schedules the end moves to midnight beginning the day after the end date. An
        // end date on a Friday therefore becomes Saturday 00:00.
        if (schedule.allDay) {
            val zone = ZoneId.systemDefault()
            endDate = Date.from(endDate.toInstant().atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant())
        }

        if (!schedule.allDay) {
            // For timed schedules, time strings that do not convert yield no triggers. Otherwise
            // each date is merged with its time by combineDateAndTime.
            val startTime = DateTimeConverter.convertStringToDate(schedule.startTime) ?: return emptyList()
            val endTime = DateTimeConverter.convertStringToDate(schedule.endTime) ?: return emptyList()

            val startDateTime = DateTimeConverter.combineDateAndTime(startDate, startTime)
            val endDateTime = DateTimeConverter.combineDateAndTime(endDate, endTime)

            Timber.tag(TAG).i(
                "createByDateTriggers() startDateTime=%s, endDateTime=%s",
                startDateTime,
                endDateTime
            )
            return createTriggers(schedule, startDateTime, endDateTime)
        } else {
            Timber.tag(TAG).i(
                "createByDateTriggers() startDate=%s, endDate=%s",
                startDate,
                endDate
            )
            return createTriggers(schedule, startDate, endDate)
        }
    }

    /**
     * Only the end is compared with now. If the end has passed, the schedule gets no triggers and
     * its id is not saved. If only the start has passed, scheduleTriggerAlarm dispatches Start at
     * once and sets an alarm for Stop.
     */
    private fun createTriggers(schedule: Schedule, startDateTime: Date, endDateTime: Date): List<ScheduleTrigger> {
        val now = System.currentTimeMillis()

        if (endDateTime.time <= now) {
            return emptyList()
        }

        val startTrigger = ScheduleTrigger().apply {
            this.schedule = schedule
            this.tokenEvent = TokenEvent.Start
            this.triggerTime = startDateTime
        }

        val stopTrigger = ScheduleTrigger().apply {
            this.schedule = schedule
            this.tokenEvent = TokenEvent.Stop
            this.triggerTime = endDateTime
        }

        return listOf(startTrigger, stopTrigger)
    }

    /**
     * Writes each processed schedule's toString with its position in processing order, after all
     * alarms have been set.
     */
    private fun logAllSchedules(scheduleQueue: Collection<Schedule>) {
        if (scheduleQueue.isEmpty()) {
            Timber.tag(TAG).i("logAllSchedules(): scheduleQueue is empty")
            return
        }

        for ((index, schedule) in scheduleQueue.withIndex()) {
            Timber.tag(TAG).i("logAllSchedules(): scheduleQueue[%s]=%s", index, schedule)
        }
    }
}
