/*
 * Holds at most one callback that sync requests go to; each register replaces the previous one.
 */
package com.dalbedex.android_tv.domain.schedule

object ScheduleSnapshotSyncTrigger {
    @Volatile
    private var requester: ((String) -> Unit)? = null

    fun register(callback: (String) -> Unit) {
        requester = callback
    }

    fun unregister(callback: (String) -> Unit) {
        // The identity check stops a stale owner from clearing a newer registration.
        if (requester === callback) requester = null
    }

    fun request(reason: String): Boolean {
        // The local copy stops a concurrent unregister from nulling the field between check and
        // call.
        val callback = requester ?: return false
        callback.invoke(reason)
        return true
    }
}
