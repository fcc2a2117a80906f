package com.dalbedex.android_tv.presentation.pages.demonstration

/**
 * Передаёт parent'у измеренное время подготовки одной половины split-композиции.
 */
data class SplitLaneTiming(
    val prepareLatencyMs: Long,
    val parentElapsedMs: Long,
    val isFirstReady: Boolean = false,
    val areBothReady: Boolean = false
)
