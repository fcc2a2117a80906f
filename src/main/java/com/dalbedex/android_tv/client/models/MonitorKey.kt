/*
 * Identifies one monitor by machine physical address and handler, compared by value.
 */
package com.dalbedex.android_tv.client.models

data class MonitorKey(
    val MachinePhysicalAddress: String,
    val MonitorHandler: String
)
