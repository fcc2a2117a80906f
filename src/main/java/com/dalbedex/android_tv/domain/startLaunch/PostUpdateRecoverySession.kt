/*
 * One post-update recovery run: its id, version and replacement time.
 */
package com.dalbedex.android_tv.domain.startLaunch

data class PostUpdateRecoverySession(
    val id: String,
    val version: String,
    val packageReplacedAtEpochMs: Long
)
