package com.dalbedex.android_tv.client.models.machineModel

/**
 * Carries no members of its own; everything comes from Machine.
 */
class DeviceDetails : Machine()
