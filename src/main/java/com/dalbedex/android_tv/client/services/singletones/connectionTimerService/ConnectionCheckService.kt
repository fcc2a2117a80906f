/*
 * Runs a started Android service that polls every 30 seconds on the main looper for a network with
 * internet capability and, when one exists, rereads the "isConnected" flag from
 * SharedPreferencesManager in an IO coroutine. While that flag is false, it asks the Koin-provided
 * SignalRService to reconnect using MachineManager's machine data. Once the flag reads true, the
 * service stops itself. The companion flag keeps repeated start commands from scheduling a second
 * polling loop.
 */
package com.dalbedex.android_tv.client.services.singletones.connectionTimerService

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.google.gson.Gson
import com.dalbedex.android_tv.client.services.singletones.SignalRService
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatformTools

import timber.log.Timber

class ConnectionCheckService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val checkInterval = 30_000L
    /**
     * Read once at construction; after that it is only overwritten by checkConnection and used for
     * logging.
     */
    private var isConnected = SharedPreferencesManager.getValue("isConnected").toBoolean()
    private val connectionCheckServiceScope = CoroutineScope(Dispatchers.IO)

    companion object {
        private const val TAG = "ConnectionCheckService"
        // Shared by every instance; it is reset both on self-stop and in onDestroy so a later
        // onStartCommand can begin polling again.
        var isConnectionCheckServiceRunning = false
    }

    override fun onBind(intent: Intent?): IBinder? =
        null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.tag(TAG).i("onStartCommand() isServiceRunning=$isConnectionCheckServiceRunning")
        if(!isConnectionCheckServiceRunning) {
            isConnectionCheckServiceRunning = true
            startConnectionCheck()
        }
        return START_STICKY
    }

    private fun startConnectionCheck() {
        // The first check happens one full interval after start, not immediately.
        handler.postDelayed(checkConnectionRunnable, checkInterval)
    }

    private val checkConnectionRunnable = object : Runnable {
        override fun run() {
            val isNetworkAvailable = isNetworkAvailable()
            Timber.tag(TAG).i("Internet Connection Checking isNetworkAvailable:$isNetworkAvailable, isConnected : $isConnected")
            if (isNetworkAvailable) {
                checkConnection()
            }
            // Rescheduled whether or not a network was found, so polling continues until onDestroy
            // removes the callback.
            handler.postDelayed(this, checkInterval)
        }
    }

    private fun isNetworkAvailable(): Boolean {
        Timber.tag(TAG).i("isNetworkAvailable()")
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network or missing capabilities counts as no internet.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun checkConnection() {
        connectionCheckServiceScope.launch {
            val wasConnected = isConnected
            isConnected = SharedPreferencesManager.getValue("isConnected").toBoolean()
            Timber.tag(TAG).i("checkConnection() wasConnected=$wasConnected, isConnected=$isConnected")
            // While disconnected, each 30-second tick launches another reconnect attempt.
            if (!isConnected)
                reConnectingSignalService()
            else { // isConnected
                Timber.tag(TAG).i("destroying ConnectionCheckService")
                stopSelf()
                isConnectionCheckServiceRunning = false
            }
        }
    }

    private fun reConnectingSignalService() {
        Timber.tag(TAG).i("reConnectingSignalService()")
        connectionCheckServiceScope.launch {
            val machineData = MachineManager.getMachineData()
            val isServerResponding = SharedPreferencesManager.getValue("isServerResponding").toBoolean()
            // Both conditions must hold; null machine data or a false "isServerResponding" skips
            // this tick, and the next tick tries again.
            if (machineData != null && isServerResponding) {
                Timber.tag(TAG).v("isServerResponding=true, Socket Connection Reconnection with machine: \n ${Gson().toJson(machineData)}")
                KoinPlatformTools.defaultContext().get().get<SignalRService>().reconnectAndStartSignalRService(machineData)
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(checkConnectionRunnable)
        isConnectionCheckServiceRunning = false
        // Cancels any check or reconnect coroutines still running from this scope.
        connectionCheckServiceScope.cancel()
        super.onDestroy()
    }
}
