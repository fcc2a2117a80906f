/*
 * Contract for opening a hub connection, registering a Machine and observing pairing.
 */
package com.dalbedex.android_tv.observers.signal

import com.dalbedex.android_tv.client.models.machineModel.Machine

interface IMawiSignalR {

    fun openConnection()

    fun registerDevice(device: Machine)

    fun observeDevicePairing()
}
