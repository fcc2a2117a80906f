package com.dalbedex.android_tv.data.machine_actions

/**
 * Normalized failure reasons for root/su diagnostics.
 */
enum class RootFailureReason {
    /**
     * NONE means no failure occurred.
     */
    NONE,
    SU_NOT_FOUND,
    SU_PERMISSION_DENIED,
    SU_INVALID_SYNTAX,
    SU_AUTH_DENIED,
    COMMAND_FAILED,
    TIMEOUT,
    /**
     * UNKNOWN is for failures that fit no other reason.
     */
    UNKNOWN
}
