package com.dalbedex.android_tv.client.models.machineModel

/**
 * Carries no members of its own: another name for Machine, a data class that can't be inherited.
 */
typealias DeviceDetails = Machine
