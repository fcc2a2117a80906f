/*
 * Stores the monitor record as JSON under the "monitor" preference key, mirrored into
 * UserProperties.currentMonitor on save and clear. It also keeps a separate monitor id string
 * under "MonitorHandler". A new id from buildNewMonitorId persists only once it is passed to
 * saveMonitorId.
 */
package com.dalbedex.android_tv.client.services.singletones.monitorManager

import com.google.gson.Gson
import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.services.SyncService
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.common.user.UserProperties
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

object MonitorManager {
    private val logger: Logger = LoggerFactory.getLogger(MonitorManager::class.java)
    fun getMonitorData() : Monitor? {
        val sharedMonitor = SharedPreferencesManager.getValue("monitor")
        // An empty stored string, as written by clearMonitorData, makes this return null.
        if (sharedMonitor.isNullOrEmpty()) {
            logger.error("MachineManager","SharedMachine  is null")
            return null
        }
        // with(SyncService) only brings the fromJson extension into scope.
        return with(SyncService) {
            Gson().fromJson<Monitor>(sharedMonitor)
        }
    }

    fun saveMonitorId(screenId: String?) {
        // A null id is stored as an empty string, and getMonitorId then returns that empty string.
        SharedPreferencesManager.saveValue("MonitorHandler", screenId ?: "")
    }

    /**
     * Each call yields a fresh random UUID and stores nothing.
     */
    fun buildNewMonitorId(): String = UUID.randomUUID().toString()

    fun getMonitorId() = SharedPreferencesManager.getValue("MonitorHandler")

    fun saveMonitorData(monitor: Monitor) {
        UserProperties.currentMonitor = monitor
        SharedPreferencesManager.saveValue("monitor", Gson().toJson(monitor))
    }

    fun clearMonitorData() {
        SharedPreferencesManager.saveValue("monitor", "")
        UserProperties.currentMonitor = null
    }
}
