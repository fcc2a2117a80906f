/*
 * Keeps the device's machine record as JSON under the "machine" preference key, and mirrors each
 * save or clear into UserProperties.currentMachine. getMachineData builds a report from that
 * stored JSON. It overlays live values on it: the location name, the app version, the stored
 * machine mode, the internal IP, a mapped rotation mode and a refreshed first monitor. The machine
 * mode lives under its own key, "MachineMode", and is read back as an Int.
 */
package com.dalbedex.android_tv.client.services.singletones.machineManager

import com.google.gson.Gson
import com.dalbedex.android_tv.client.enumerations.AndroidMode
import com.dalbedex.android_tv.client.models.machineModel.Machine
import com.dalbedex.android_tv.client.services.SyncService
import com.dalbedex.android_tv.client.services.singletones.playlistManager.PlaylistItemsManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.walls.helpers.PhysicalAddressHelper
import com.dalbedex.android_tv.common.user.UserProperties
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.utils.deviceHelper.DeviceHelper
import timber.log.Timber

object MachineManager {
    private const val TAG = "MachineManager"
    /**
     * Returns null when no record is stored. The stored JSON is never rewritten here; only an
     * updated copy is returned.
     */
    suspend fun getMachineData(): Machine? {
        val sharedMachine = SharedPreferencesManager.getValue("machine")
        if (sharedMachine.isNullOrEmpty()) {
            Timber.tag(TAG).e("getMachineData() SharedMachine is null")
            return null
        }
        // If the rotation value is null, its string is "null", which toIntOrNull turns into null.
        // The stored machine's rotationMode is then kept.
        val sharedRotation = SharedPreferencesManager.rotationMode.value.toString()
        val idAssignedPlaylist = SharedPreferencesManager.getAssignedPlaylistId()
        val assignedPlayList = PlaylistItemsManager.getAssignedPlaylistsData()
        val machineName = SharedPreferencesManager.getValue("locationName")
        val monitorTitle = DeviceHelper.getTvMonitorTitle()
        // with(SyncService) only brings the fromJson extension into scope; SyncService is not otherwise
        // used here.
        val machine = with(SyncService) {
            Gson().fromJson<Machine>(sharedMachine)
        }
        // Only the first monitor is refreshed. When one exists, the returned list holds just that
        // updated monitor; otherwise the parsed monitors are kept as they are.
        val monitor = machine?.monitors?.firstOrNull()
        val updatedMonitor = monitor?.copy(
            title = monitorTitle,
            assignedPlaylistId = idAssignedPlaylist,
            version = MawiOriginApp.versionName,
            assignedPlaylist = assignedPlayList,
        )

        // A stored 8 becomes 2 and a 9 becomes 3. Any other number passes through, so 1 stays 1. A
        // non-numeric value gives null.
        val newRotationMode = when (sharedRotation.toIntOrNull()) {
            8 -> 2
            9 -> 3
            else -> sharedRotation.toIntOrNull()
        }

        // The machine version carries a "v " prefix, while the monitor version above is the bare
        // version name.
        return machine?.copy(
            title = machineName,
            version = "v ${MawiOriginApp.versionName}",
            androidMode = getMachineMode(),
            ipAddress = PhysicalAddressHelper.getInternalIpAddress(),
            rotationMode = newRotationMode ?: machine.rotationMode,
            monitors = updatedMonitor?.let { listOf(it) } ?: machine.monitors,
        )
    }

    fun saveMachineMode(mode: Int) {
        SharedPreferencesManager.saveValue("MachineMode", mode.toString())
    }

    fun storeMachineCategoryId(categoryId: Int?) {
        Timber.tag(TAG).i("storeMachineCategoryId(), categoryId=$categoryId")
        val sharedMachine = SharedPreferencesManager.getValue("machine")
        if (sharedMachine.isNullOrEmpty()) {
            Timber.tag(TAG).e("getMachineData() SharedMachine is null")
            return
        }
        val machine = with(SyncService) {
            Gson().fromJson<Machine>(sharedMachine)
        }
        // Saving through saveMachineData keeps UserProperties.currentMachine in step with the
        // stored JSON.
        val updatedMachine = machine.copy(categoryId = categoryId)
        saveMachineData(updatedMachine)
    }

    fun isMaintenanceAndroidMode(): Boolean {
        // With no stored mode, this compares the value 0 after mapping it through
        // AndroidMode.fromValue.
        return AndroidMode.fromValue(getMachineMode()) == AndroidMode.Maintenance
    }

    private fun getMachineMode(): Int {
        // An empty stored value yields mode 0.
        return SharedPreferencesManager.getValue("MachineMode").takeIf { it.isNotEmpty() }?.toInt() ?: 0
    }

    fun saveMachineData(machine: Machine) {
        UserProperties.currentMachine = machine
        SharedPreferencesManager.saveValue("machine", Gson().toJson(machine))
    }

    fun clearMachineData() {
        // An empty string is what getMachineData and storeMachineCategoryId treat as no record.
        SharedPreferencesManager.saveValue("machine", "")
        UserProperties.currentMachine = null
    }
}
