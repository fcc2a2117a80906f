/*
 * Starts the SignalR connection and tears down local client data on logout. initialize hands off
 * to forceReload on an IO-dispatcher scope, and forceReload launches a second coroutine in the
 * same scope when a host IP is set. That coroutine initializes the Koin-provided SignalR service
 * and registers the machine only if the connection succeeded. logOut runs its cleanup steps in
 * sequence and sets the stopService flag last.
 */
package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.client.services.singletones.monitorManager.MonitorManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.services.singletones.timerService.TimerManager
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.microsoft.appcenter.crashes.Crashes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatformTools
import timber.log.Timber

class SetupService {

    companion object {
        private const val TAG = "SetupService"
    }

    private val serviceScope = CoroutineScope(Dispatchers.IO)

    /**
     * Resolved from the global Koin context on first use, inside forceReload's coroutine, so Koin
     * must already be started by then.
     */
    private val signalRService: SignalRService by lazy { KoinPlatformTools.defaultContext().get().get<SignalRService>() }

    fun initialize() {
        Timber.tag(TAG).i("initialize()")

        serviceScope.launch {
            forceReload()
        }
    }

    /**
     * The stopService flag is written only after every earlier step returns; if any step throws,
     * it stays unset.
     */
    suspend fun logOut() {
        Timber.tag(TAG).i("logOut()")

        SharedPreferencesManager.saveValue("logout", "true")
        DirectoryHelper.deleteAllFoldersInTvClient()
        ServerInteractionProvider.screenCacheChanged()

        TimerManager.stopTimer(MawiOriginApp.appContext)
        MachineManager.clearMachineData()
        MonitorManager.clearMonitorData()

        UnitOfWork().schedulesRepository.removeAll()

        SharedPreferencesManager.saveValue("stopService", "true")
    }

    private fun forceReload() {
        Timber.tag(TAG).i("forceReload()")

        val host = com.dalbedex.android_tv.common.ConnectionProperties.ip
        // This try covers only the host check and the launch call; exceptions thrown later inside
        // the launched coroutine by init or registerMachine are not caught here.
        try {
            if (host != null && host.isNotEmpty()) {

                serviceScope.launch {
                    // A false result from init ends the coroutine without registering or logging.
                    var isConnected = signalRService.init()
                    if (isConnected) {
                        signalRService.registerMachine()
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Timber.tag(TAG).e("Error in forceReload, e=${ex.localizedMessage}")
            Crashes.trackError(ex)
        }
    }
}
