/*
 * Persists MachineScheduleState as Gson JSON in the "AppPref" SharedPreferences file. The state
 * sits under a versioned key, and the bare schedule is also kept under the older key. load uses
 * the versioned state when it exists. When only the older entry is present, load rebuilds the
 * state from it and saves it at once, so the next load takes the versioned path. save writes both
 * keys in one synchronous commit and throws if the commit fails.
 */
package com.dalbedex.android_tv.data.machine_actions

import android.content.Context

import com.google.gson.Gson
import com.dalbedex.android_tv.client.models.MachineSchedule
import com.dalbedex.android_tv.domain.machine_schedule.MachineSchedulePolicy
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduleState
import com.dalbedex.android_tv.domain.machine_schedule.MachineScheduleStore

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

internal class PreferencesMachineScheduleStore(context: Context) : MachineScheduleStore {

    private val preferences = context.getSharedPreferences("AppPref", Context.MODE_PRIVATE)
    private val gson = Gson()

    override fun load(): MachineScheduleState? {
        preferences.getString(STATE_KEY, null)?.let {
            return gson.fromJson(it, MachineScheduleState::class.java)
        }

        // Migrate a schedule stored under the legacy key into the versioned state
        val legacy = preferences.getString(LEGACY_KEY, null) ?: return null
        // Gson can give null for the stored text, and that is treated the same as having no
        // schedule.
        val schedule = gson.fromJson(legacy, MachineSchedule::class.java) ?: return null
        val entries = MachineSchedulePolicy.entries(schedule)
        val zone = ZoneId.systemDefault()

        // The rebuilt state gets a fresh random revision, the current system zone and the first
        // batch time after now. pendingAtMillis stays null when the policy finds no upcoming
        // batch.
        return MachineScheduleState(
            schedule = schedule,
            revision = UUID.randomUUID().toString(),
            zoneId = zone.id,
            pendingAtMillis = MachineSchedulePolicy.nextBatch(
                entries = entries,
                after = Instant.now(),
                zone = zone,
            )?.time?.toEpochMilli(),
        ).also(::save)
    }

    override fun save(state: MachineScheduleState) {
        // commit is used instead of apply so that the write result is known before returning. Both
        // keys go through one editor, so they are written together.
        val committed = preferences.edit()
            .putString(STATE_KEY, gson.toJson(state))
            .putString(LEGACY_KEY, gson.toJson(state.schedule))
            .commit()
        // Throws IllegalStateException when commit returns false.
        check(committed) { "Could not persist machine schedule" }
    }

    companion object {
        private const val STATE_KEY = "machine_schedule_state_v2"
        private const val LEGACY_KEY = "machine_schedule"
    }
}
