/*
 * Holds one log entry as built by ProductionLogRecordFactory.
 */
package com.dalbedex.android_tv.utils.analytic.logtree

data class ProductionLogRecord(
    val timestampMs: Long,
    val priority: Int,
    val tag: String?,
    val message: String,
    val throwableSummary: String?
)
