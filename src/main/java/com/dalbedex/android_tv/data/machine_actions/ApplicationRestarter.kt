package com.dalbedex.android_tv.data.machine_actions

/**
 * Contract for restarting the application itself.
 */
interface ApplicationRestarter {
    /**
     * Restarts the application.
     *
     * @param reason Human-readable reason for the restart
     * @return true when the restart succeeded, false otherwise
     */
    suspend fun restartApplication(reason: String): Boolean
}
