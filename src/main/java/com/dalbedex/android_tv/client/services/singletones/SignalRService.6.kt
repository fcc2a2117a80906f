package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.helpers.BaseGatewayUriBuilderHelper
import com.dalbedex.android_tv.client.models.toScheduleData
import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.common.ConnectionProperties
import com.dalbedex.android_tv.data.api.RestApiRepository
import com.dalbedex.android_tv.diagnostics.TestLog

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

class SignalRService {
    private lateinit var scheduleDataReplyMutex: Mutex
    private lateinit var fileLoader: FileLoader
    internal lateinit var scope: CoroutineScope

    private lateinit var isLogoutHandled: AtomicBoolean

    companion object {}

    enum class RecoveryMode {
        NONE,
        PAIRING,
        REGISTERED
    }

    private fun handleGetScheduleData(contextId: String) {
        scope.launch {
            // Requests run one at a time: a second GetScheduleData event waits here until the
            // previous call, including its response read, has finished.
            scheduleDataReplyMutex.withLock {
                try {
                    val token = SharedPreferencesManager.getValue("token")
                    if (token.isEmpty()) {
                        Timber.tag("SignalRService").w("Token is empty")
                        // Returning from the launch also releases the mutex, because withLock
                        // unlocks when its block exits by any path.
                        return@launch
                    }

                    val physicalAddress =
                        SharedPreferencesManager.getValue("physicalAddress")
                    if (physicalAddress.isEmpty()) {
                        Timber.tag("SignalRService").w("Physical address is empty")
                        return@launch
                    }

                    val apiUrl = BaseGatewayUriBuilderHelper.build() +
                        "/api/Client/ClientService/GetScheduleData/$contextId"

                    val machine = SharedPreferencesManager.getMachineSchedule()
                    Timber.tag("SignalRService").i("getScheduleData() machineSchedule: $machine")
                    val body = machine.toScheduleData(physicalAddress)
                    Timber.tag("SignalRService").i("getScheduleData() content: $body")

                    val json = body.toJson()
                    Timber.tag("SignalRService").i("GetScheduleData request: contextId=%s body=%s", contextId, json)
                    val requestBody = json.toRequestBody("application/json".toMediaType())
                    val request: Request = Request.Builder()
                        .url(apiUrl)
                        .post(requestBody)
                        .addHeader("Authorization", "Bearer $token")
                        .build()

                    // execute() blocks the coroutine's thread until the server answers; the
                    // response is closed by use() on every path, including the early return on
                    // failure.
                    OkHttpClient().newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            Timber.tag("SignalRService").w("GetScheduleData failed: ${response.code}")
                            TestLog.w("SignalRService.handleGetScheduleData.failed contextId=$contextId code=${response.code}")
                            return@launch
                        }

                        val responseBody = response.body.string()
                        Timber.tag("SignalRService").i("GetScheduleData response: $responseBody")
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i("SignalRService.handleGetScheduleData.success contextId=$contextId response=${TestLog.formatValue(responseBody)}")
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation is not swallowed by the generic Exception
                    // handler below and the launched job actually stops.
                    throw e
                } catch (e: Exception) {
                    Timber.tag("SignalRService").e(e, "GetScheduleData failed")
                    TestLog.e(e, "SignalRService.handleGetScheduleData exception contextId=$contextId")
                }
            }
        }
    }

    private fun resetLogoutFlag() {
        isLogoutHandled.set(false)
    }

    private fun handleLogout(contextId:String) {
        // Get ReloginDesktopEvent if not handled yet
        if (isLogoutHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_ReloginDesktop $contextId")

            scope.launch {
                SharedPreferencesManager.saveRotationMode(com.dalbedex.android_tv.client.enumerations.ScreenRotationMode.Landscape)
                fileLoader.resetState()
                clearAllData()
                SetupService().logOut()
                // The flag is cleared before the connection close, so an event arriving during the
                // close can start another logout.
                resetLogoutFlag()
                signalRConnectionClose()
            }
        } else {
            Timber.tag("SignalRService").w("onEvent_ReloginDesktop: skipping! Event already handled")
        }
    }

    internal suspend fun notifyWebClient(mac: String, token: String) {
        RestApiRepository().notifyWebClientWithConnectedDeviceAsync(mac, token)
    }

    fun forceLogout() {
        Timber.tag("SignalRService").i("forceLogout()")
        // Data is cleared synchronously, before the launched logOut runs, so it runs against
        // already cleared preferences and connection properties.
        clearAllData()
        scope.launch {
            SetupService().logOut()
        }
        // The connection close is not ordered after logOut; the launched logout may still be
        // running when this returns.
        signalRConnectionClose()
    }

    private fun clearAllData() {
        // Recovery mode goes back to NONE before the stored values are wiped, so the next
        // connection starts without a pairing or registered recovery.
        setRecoveryMode(RecoveryMode.NONE, reason = "clearAllData()")
        SharedPreferencesManager.clearAllValues()
        // Clearing these connection fields means the next gateway address has to be set again
        // before another request is built.
        ConnectionProperties.url = null
        ConnectionProperties.scheme = null
        ConnectionProperties.ip = null
        ConnectionProperties.port = null
    }

    private fun resetAllFlags() {
        Timber.tag("SignalRService").i("resetAllFlags()")
        
        resetHandlePlaylistFlag()
        resetChangeScreenFlag()
        resetIdentifyScreensDisabledFlag()
        resetIdentifyScreensEnabledFlag()
        resetReadServerMessageFlag()
        resetSnapshotFlag()
        resetChangeScreenImageResolutionFlag()
        resetResetScreenImageResolutionFlag()
        resetZoomChangedFlag()
        resetAndroidModeChangeFlag()
        resetCategoryChangedFlag()
        resetFetchLocalDataFlag()
        resetTokenUpdateFlag()
        resetScreenRotationFlag()
        resetRenameLocationFlag()
        // The logout flag is cleared with the others, so a ReloginDesktop event after this point
        // is handled again.
        resetLogoutFlag()
        resetTimerActionHandled()
    }
}
