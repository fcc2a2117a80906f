/*
 * Turns a server MachineSchedule into a sorted list of time-of-day entries, then works out when
 * those entries fire next or which of them have come due. entries() reads one of three formats:
 * scheduleType 0 with one optional daily time per action, 1 with per-weekday action lists, or null
 * for the legacy flag fields. Malformed input fails with IllegalArgumentException. nextOccurrence
 * and nextBatch look forward from an instant, while dueEntries looks back over a window. Every
 * date calculation uses the supplied ZoneId, and the object keeps no state beyond its two
 * comparators.
 */
package com.dalbedex.android_tv.domain.machine_schedule

import com.dalbedex.android_tv.client.models.MachineSchedule
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlin.comparisons.compareBy

object MachineSchedulePolicy {
    /**
     * Daily entries have a null day, mapped to -1, so they sort before weekday entries; then by
     * hour and minute, with the action's executionOrder breaking ties within the same minute.
     */
    private val entryOrder: Comparator<MachineScheduleEntry> =
        compareBy({ it.dayOfWeek ?: -1 }, { it.hour }, { it.minute }, { it.action.executionOrder })

    /**
     * Sorts by executionOrder first and falls back to entryOrder, so same-instant entries come out
     * in a fixed order.
     */
    private val executionOrder: Comparator<MachineScheduleEntry> =
        compareBy<MachineScheduleEntry> { it.action.executionOrder }.then(entryOrder)

    fun entries(schedule: MachineSchedule): List<MachineScheduleEntry> {
        val entries = mutableListOf<MachineScheduleEntry>()
        when (schedule.scheduleType) {
            // Each of the five actions may carry one daily time; addDaily adds nothing when both
            // hour and minute are null.
            0 -> {
                addDaily(
                    entries = entries,
                    action = MachineScheduledAction.RESTART,
                    hour = schedule.restartTimeHour,
                    minute = schedule.restartTimeMinute
                )
                addDaily(
                    entries = entries,
                    action = MachineScheduledAction.SHUTDOWN,
                    hour = schedule.shutdownTimeHour,
                    minute = schedule.shutdownTimeMinute
                )
                addDaily(
                    entries = entries,
                    action = MachineScheduledAction.RESTART_APP,
                    hour = schedule.restartAppTimeHour,
                    minute = schedule.restartAppTimeMinute
                )
                addDaily(
                    entries = entries,
                    action = MachineScheduledAction.DISPLAY_ON,
                    hour = schedule.displaysOnTimeHour,
                    minute = schedule.displaysOnTimeMinute
                )
                addDaily(
                    entries = entries,
                    action = MachineScheduledAction.DISPLAY_OFF,
                    hour = schedule.displaysOffTimeHour,
                    minute = schedule.displaysOffTimeMinute
                )
            }

            // A null list counts as empty, but a null element, a missing day or a missing hour or
            // minute fails. Day 0 lines up with Sunday in nextOccurrence, since that method takes
            // the ISO day value modulo 7. Hour and minute are not range-checked here; LocalTime.of
            // throws later if they are out of range.
            1 -> {
                val days = schedule.machineDailySchedules.orEmpty()
                for (daily in days) {
                    requireNotNull(daily) { "MachineDailySchedules contains null" }
                    val dayOfWeek = requireNotNull(daily.dayOfWeek) { "Missing DayOfWeek" }
                    require(dayOfWeek in 0..6) { "Invalid DayOfWeek: $dayOfWeek" }
                    val actions = daily.scheduleActions.orEmpty()
                    for (action in actions) {
                        requireNotNull(action) { "ScheduleActions contains null" }
                        entries += MachineScheduleEntry(
                            dayOfWeek = dayOfWeek,
                            action = MachineScheduledAction.fromServerCode(action.scheduleActionType),
                            hour = requireNotNull(action.actionHour) { "Missing ActionHour" },
                            minute = requireNotNull(action.actionMinute) { "Missing ActionMinute" }
                        )
                    }
                }
            }

            null -> {
                // Without a ScheduleType only the legacy format is accepted: no new-format field may be set
                val isLegacyFormat = schedule.machineDailySchedules == null && listOf(
                    schedule.restartTimeHour,
                    schedule.restartTimeMinute,
                    schedule.shutdownTimeHour,
                    schedule.shutdownTimeMinute,
                    schedule.restartAppTimeHour,
                    schedule.restartAppTimeMinute,
                    schedule.displaysOnTimeHour,
                    schedule.displaysOnTimeMinute,
                    schedule.displaysOffTimeHour,
                    schedule.displaysOffTimeMinute
                ).all { it == null }
                require(isLegacyFormat) { "Missing ScheduleType for the new schedule format" }
                // Restart and shutdown share hourShutDown/minutesShutDown, and restart wins when
                // both flags are set, so at most one of the two is added.
                if (schedule.enableRestart) {
                    addDaily(
                        entries = entries,
                        action = MachineScheduledAction.RESTART,
                        hour = schedule.hourShutDown,
                        minute = schedule.minutesShutDown
                    )
                } else if (schedule.enableShutdown) {
                    addDaily(
                        entries = entries,
                        action = MachineScheduledAction.SHUTDOWN,
                        hour = schedule.hourShutDown,
                        minute = schedule.minutesShutDown
                    )
                }
                if (schedule.enableDisplaysOnAndOff) {
                    addDaily(
                        entries = entries,
                        action = MachineScheduledAction.DISPLAY_ON,
                        hour = schedule.hourDisplaysOn,
                        minute = schedule.minutesDisplaysOn
                    )
                    addDaily(
                        entries = entries,
                        action = MachineScheduledAction.DISPLAY_OFF,
                        hour = schedule.hourDisplaysOff,
                        minute = schedule.minutesDisplaysOff
                    )
                }
            }

            else -> throw IllegalArgumentException("Unsupported ScheduleType: ${schedule.scheduleType}")
        }
        // distinct drops entries that are equal by equals before sorting, so repeated lines in the
        // server data collapse to one.
        return entries.distinct().sortedWith(entryOrder)
    }

    fun nextOccurrence(entry: MachineScheduleEntry, after: Instant, zone: ZoneId): Instant {
        // Starts from the calendar date of after in the zone. Weekday entries move forward 0 to 6
        // days. Example: after on a Wednesday (currentDow 3) with target 1 gives (1 - 3 + 7) % 7 =
        // 5 days, landing on Monday.
        var date = after.atZone(zone).toLocalDate()
        entry.dayOfWeek?.let { targetDow ->
            val currentDow = date.dayOfWeek.value % 7
            date = date.plusDays(((targetDow - currentDow + 7) % 7).toLong())
        }
        val time = LocalTime.of(entry.hour, entry.minute)
        var occurrence = date.atTime(time).atZone(zone).toInstant()
        // An occurrence that is earlier than or equal to after is pushed a day or a week on. The
        // strict comparison means that passing the last firing instant back in yields the next
        // period rather than the same time again.
        while (!occurrence.isAfter(after)) {
            date = date.plusDays(if (entry.dayOfWeek == null) 1L else 7L)
            occurrence = date.atTime(time).atZone(zone).toInstant()
        }
        return occurrence
    }

    fun nextBatch(
        entries: List<MachineScheduleEntry>,
        after: Instant,
        zone: ZoneId
    ): MachineScheduleBatch? {
        val occurrences = entries.distinct().map { entry -> entry to nextOccurrence(entry, after, zone) }
        // No entries means no batch.
        val nextOccurrence = occurrences.minOfOrNull { it.second } ?: return null
        // Every entry whose next instant equals the minimum joins the batch, even a daily and a
        // weekday entry at the same moment, and runs in executionOrder.
        val actions = occurrences
            .filter { it.second == nextOccurrence }
            .map { it.first }
            .sortedWith(executionOrder)
        return MachineScheduleBatch(nextOccurrence, actions)
    }

    fun dueEntries(
        entries: List<MachineScheduleEntry>,
        fromInclusive: Instant,
        through: Instant,
        zone: ZoneId
    ): List<MachineScheduleEntry> {
        // An inverted window has nothing due.
        if (through.isBefore(fromInclusive)) return emptyList()

        // Keeps each entry whose most recent occurrence at or before through falls at or after
        // fromInclusive.
        val occurrences = entries.distinct().map { entry ->
            entry to latestOccurrence(entry, through, zone)
        }.filterNot { (_, occurrence) -> occurrence.isBefore(fromInclusive) }

        // When every remaining entry fired at the same instant, or none remain, all of them run in
        // execution order.
        if (occurrences.map { it.second }.distinct().size <= 1) {
            return occurrences.map { it.first }.sortedWith(executionOrder)
        }

        // Otherwise only the latest occurrence per action key is kept, ties going to the higher
        // executionOrder and then day, hour and minute. Example: a window holding DISPLAY_OFF at
        // 22:00 and DISPLAY_ON at 07:00 the next day keeps only DISPLAY_ON.
        val latestByAction = occurrences.groupBy { (entry, _) -> latestActionKey(entry.action) }
            .mapNotNull { (_, group) ->
                group.maxWithOrNull(
                    compareBy(
                        { it.second },
                        { it.first.action.executionOrder },
                        { it.first.dayOfWeek ?: -1 },
                        { it.first.hour },
                        { it.first.minute }
                    )
                )?.first
            }

        return latestByAction.sortedWith(executionOrder)
    }

    private fun addDaily(
        entries: MutableList<MachineScheduleEntry>,
        action: MachineScheduledAction,
        hour: Int?,
        minute: Int?
    ) {
        // Hour and minute must be both set or both null; a half-set time is rejected rather than
        // ignored.
        require((hour == null) == (minute == null)) { "Incomplete time for $action" }
        if (hour != null && minute != null) {
            entries += MachineScheduleEntry(null, action, hour, minute)
        }
    }

    private fun latestOccurrence(entry: MachineScheduleEntry, through: Instant, zone: ZoneId): Instant {
        // Mirror of nextOccurrence going backwards. Example: through on a Wednesday (3) with
        // target 5 gives (3 - 5 + 7) % 7 = 5 days back, landing on the previous Friday. Because
        // the loop only steps back while the occurrence is strictly after through, an occurrence
        // exactly at through counts as due.
        var date = through.atZone(zone).toLocalDate()
        entry.dayOfWeek?.let { targetDow ->
            val currentDow = date.dayOfWeek.value % 7
            date = date.minusDays(((currentDow - targetDow + 7) % 7).toLong())
        }
        val time = LocalTime.of(entry.hour, entry.minute)
        var occurrence = date.atTime(time).atZone(zone).toInstant()
        while (occurrence.isAfter(through)) {
            date = date.minusDays(if (entry.dayOfWeek == null) 1L else 7L)
            occurrence = date.atTime(time).atZone(zone).toInstant()
        }
        return occurrence
    }

    // Display on and off share one group, so only the latest of them is kept
    private fun latestActionKey(action: MachineScheduledAction): Int =
        when (action) {
            MachineScheduledAction.DISPLAY_ON,
            MachineScheduledAction.DISPLAY_OFF -> -1

            else -> action.serverCode
        }
}
