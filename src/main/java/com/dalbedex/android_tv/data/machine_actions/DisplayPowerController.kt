/*
 * Declares suspend operations for display power and device restart or shutdown, each returning a
 * Boolean.
 */
package com.dalbedex.android_tv.data.machine_actions

interface DisplayPowerController {
    suspend fun turnDisplayOn(): Boolean
    suspend fun turnDisplayOff(): Boolean
    suspend fun restartDevice(): Boolean
    suspend fun shutdownDevice(): Boolean
}
