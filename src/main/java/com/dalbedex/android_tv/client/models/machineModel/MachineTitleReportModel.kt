/*
 * Carries a new title and snapshot interval for one machine address.
 */
package com.dalbedex.android_tv.client.models.machineModel

data class MachineTitleReportModel(
    @JvmField val machinePhysicalAddress: String,
    @JvmField val newTitle: String,
    @JvmField val snapshotInterval: Int
)
