/*
 * Holds one launcher's settings together with its optional machine and its lists of paths and
 * features.
 */
package com.dalbedex.android_tv.client.models

import com.dalbedex.android_tv.client.models.machineModel.Machine

/**
 * Every parameter has a default, so an empty launcher has ids of 0, flags set to false, null text
 * and Machine, and two empty ArrayLists.
 */
data class Launcher (
    val Id: Int = 0,
    val CompanyId: Int = 0,
    val LauncherTitle: String? = null,
    val MachinePhysicalAddress: String? = null,
    val IsFullScreen: Boolean = false,
    val IsEnabled: Boolean = false,
    val UserId: String? = null,
    val BootParameters: String? = null,
    val EnableAppWatchdog: Boolean = false,
    val ExecutableName: String? = null,
    val FullScreenParameters: String? = null,
    val Machine : Machine? = null,
    val Paths: List<LauncherPath> = ArrayList(),
    val LauncherFeatures: List<LauncherFeature> = ArrayList()
)
