/*
 * Carries a machine address, a monitor handler and a new title, all optional.
 */
package com.dalbedex.android_tv.client.viewModels.updateMonitorTitleViewModel

data class UpdateMonitorTitleViewModel(
    val MachinePhysicalAddress: String? = null,
    val MonitorHandler: String? = null,
    val Title: String? = null
)
