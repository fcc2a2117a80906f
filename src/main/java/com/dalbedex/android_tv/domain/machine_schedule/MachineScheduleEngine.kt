package com.dalbedex.android_tv.domain.machine_schedule

import com.dalbedex.android_tv.client.models.MachineSchedule
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * Transactional owner of replacement, restoration, and claims.
 *
 * The pending due time is durable state. A broadcast is treated only as a wake-up; all authority is
 * derived from persisted revision, persisted due time, and current wall-clock time.
 */
class MachineScheduleEngine(
    private val store: MachineScheduleStore,
    private val alarm: MachineScheduleAlarm,
    private val clock: Clock = Clock.systemUTC(),
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val newRevision: () -> String = { UUID.randomUUID().toString() },
    private val log: (String) -> Unit = {},
) {
    /**
     * Replaces the complete schedule under a new revision and calculates the next grouped due time.
     * An empty [MachineSchedule] leaves no alarm armed.
     */
    @Synchronized
    fun replace(schedule: MachineSchedule) {
        // Entries and the zone are read once so the due time and the stored zone id agree.
        val entries = MachineSchedulePolicy.entries(schedule)
        val zone = zone()
        val nextBatch = MachineSchedulePolicy.nextBatch(entries, clock.instant(), zone)
        val state = MachineScheduleState(
            schedule = schedule,
            revision = newRevision(),
            zoneId = zone.id,
            pendingAtMillis = nextBatch?.time?.toEpochMilli(),
        )
        // State is saved before arming so a wakeup can never carry a revision that is not yet
        // persisted.
        store.save(state)
        alarm.cancel()
        arm(state)
        log("applied revision=${state.revision} entries=${entries.size} " +
            "zone=${state.zoneId} next=${nextBatch?.time}")
        if (entries.isEmpty()) {
            log("cleared revision=${state.revision}")
        }
    }

    /**
     * Restores the saved state and re-arms the alarm. A delayed pending delivery is preserved;
     * missed work is not replayed.
     */
    @Synchronized
    fun restore(recalculate: Boolean = false) {
        val saved = store.load() ?: return
        val now = clock.instant()
        val zone = zone()
        val pendingAt = saved.pendingAtMillis?.let(Instant::ofEpochMilli)
        // A zone change or lost due time invalidates the stored instant; a new revision makes
        // alarms armed under the old one stale.
        if (recalculate || saved.zoneId != zone.id || pendingAt == null) {
            val nextBatch = MachineSchedulePolicy.nextBatch(
                MachineSchedulePolicy.entries(saved.schedule),
                now,
                zone,
            )
            val recalculated = saved.copy(
                revision = newRevision(),
                zoneId = zone.id,
                pendingAtMillis = nextBatch?.time?.toEpochMilli(),
                pendingDeliveryAtMillis = null,
            )
            store.save(recalculated)
            alarm.cancel()
            arm(recalculated)
            log("restored revision=${recalculated.revision} recalculate=true " +
                "next=${nextBatch?.time}")
            return
        }

        // Still in the future: the existing state stays valid and only the alarm needs re-arming.
        if (pendingAt.isAfter(now)) {
            arm(saved)
            log("restored revision=${saved.revision} recalculate=false next=$pendingAt")
            return
        }

        // The due time already passed; it is kept in pendingDeliveryAtMillis so a late broadcast
        // can still claim it, while the alarm moves to the next batch.
        val nextBatch = MachineSchedulePolicy.nextBatch(
            MachineSchedulePolicy.entries(saved.schedule),
            now,
            zone,
        )
        val current = saved.copy(
            pendingAtMillis = nextBatch?.time?.toEpochMilli(),
            pendingDeliveryAtMillis = saved.pendingAtMillis,
        )
        store.save(current)
        alarm.cancel()
        arm(current)
        log("restored revision=${current.revision} awaitingDelivery=$pendingAt " +
            "next=${nextBatch?.time}")
    }

    /**
     * Validates whether a delivery may execute and, if so, returns every action in the due batch.
     * The next batch is persisted and armed before the caller starts executing these actions.
     */
    @Synchronized
    fun claim(revision: String?, dueAtMillis: Long): MachineScheduleDispatch? {
        val saved = store.load()
        // Either the current pending time or a preserved delayed delivery may match; anything else
        // is stale.
        if (saved == null || saved.revision != revision ||
            (saved.pendingAtMillis != dueAtMillis &&
                saved.pendingDeliveryAtMillis != dueAtMillis)
        ) {
            log("stale revision=$revision dueAt=$dueAtMillis")
            return null
        }
        val zone = zone()
        if (saved.zoneId != zone.id) {
            // Recalculation issues a new revision, so this delivery cannot be claimed afterwards.
            restore(recalculate = true)
            return null
        }
        val now = clock.instant()
        val dueAt = Instant.ofEpochMilli(dueAtMillis)
        if (now < dueAt) {
            // The broadcast arrived before the due time; re-arming keeps the same revision and
            // instant.
            arm(saved)
            log("early revision=$revision dueAt=$dueAt")
            return null
        }

        val entries = MachineSchedulePolicy.entries(saved.schedule)
        // Searching from one millisecond before dueAt confirms dueAt is itself a real batch time
        // for the current entries.
        val expected = MachineSchedulePolicy.nextBatch(
            entries,
            dueAt.minusMillis(1),
            zone,
        )
        // Computed from now rather than dueAt, so batches skipped during a long delay are not
        // replayed.
        val nextBatch = MachineSchedulePolicy.nextBatch(entries, now, zone)
        val next = saved.copy(
            pendingAtMillis = nextBatch?.time?.toEpochMilli(),
            pendingDeliveryAtMillis = null,
        )
        store.save(next)
        alarm.cancel()
        arm(next)
        // The next batch is already persisted, so a delivery for a time that is no longer in the
        // schedule is dropped without retry.
        if (expected?.time != dueAt) {
            log("missed revision=$revision dueAt=$dueAt now=$now")
            return null
        }

        val claimed = MachineSchedulePolicy.dueEntries(entries, dueAt, now, zone)
        log("claimed revision=$revision dueAt=$dueAt next=${nextBatch?.time} " +
            "actions=${claimed.joinToString { it.action.name }}")
        return MachineScheduleDispatch(
            revision = saved.revision,
            dueAt = dueAt,
            entries = claimed,
        )
    }

    @Synchronized
    fun isCurrent(revision: String): Boolean = store.load()?.revision == revision

    // With no pending time nothing is armed; callers cancel first, so an empty schedule leaves no
    // alarm.
    private fun arm(state: MachineScheduleState) {
        val pendingAt = state.pendingAtMillis ?: return
        alarm.arm(state.revision, Instant.ofEpochMilli(pendingAt))
    }
}
