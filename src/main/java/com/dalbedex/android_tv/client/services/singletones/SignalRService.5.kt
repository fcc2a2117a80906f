package com.dalbedex.android_tv.client.services.singletones

import android.os.Build
import com.google.gson.Gson
import com.dalbedex.android_tv.client.models.clientModel.ClientData
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.walls.helpers.PhysicalAddressHelper
import com.dalbedex.android_tv.observers.UpdateTokenEvent
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.utils.deviceHelper.DeviceHelper
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class SignalRService private constructor() {

    /**
     * Must be assigned before any handler runs; both handlers launch in it and would throw an
     * UninitializedPropertyAccessException otherwise.
     */
    lateinit var scope: CoroutineScope

    companion object{
        
        private const val TAG = "SignalRService"
    }

    private val isTokenUpdateHandled = AtomicBoolean()

    private fun handleUpdateToken() {
        // Only the caller that flips the flag from false to true posts the event; any other update
        // arriving while the flag is set is dropped, not queued.
        if (isTokenUpdateHandled.compareAndSet(false, true)) {
            Timber.tag(TAG).i("onEvent_updateToken")
            EventBus.getDefault().post(UpdateTokenEvent())
            // Allow the next token update event after a short pause
            scope.launch {
                // For 500 ms after a post, further token updates are skipped; the flag is cleared
                // only by this coroutine, so it must run in a live scope or updates stay blocked.
                delay(500)
                resetTokenUpdateFlag()
            }
        } else {
            Timber.tag(TAG).w("onEvent_updateToken: skipping! Event already handled")
        }
    }

    private fun handleGetMachineData(contextId: String) {
        Timber.tag(TAG).i("onEvent_FetchMachineData contextId=$contextId")
        scope.launch {
            val clientData: ClientData = buildClientDataSafely()

            Timber.tag(TAG).i(
                "getMachineData(): contextId=%s, PhysicalAddress=%s, AvailableRaw=%s, BuildNumber=%s, CpuUsage=%s",
                contextId,
                clientData.physicalAddress,
                clientData.availableRaw,
                clientData.buildNumber,
                clientData.cpuUsage
            )

            // The payload is serialized after all fields are gathered, so nulls from failed probes
            // reach Gson as they are.
            val jsonStringResp = Gson().toJson(clientData)
            // The reply carries the caller's contextId back so the server can match it to its
            // request.
            val sent = ServerInteractionProvider.getMachineData(jsonStringResp, contextId)
            Timber.tag(TAG).i("getMachineData(): contextId=%s sent=%s", contextId, sent)
        }
    }

    private suspend fun buildClientDataSafely(): ClientData {
        // Each field is collected in its own runCatching so one failing probe logs and yields null
        // for that field instead of aborting the whole report.
        return ClientData(
            clientUpTime = runCatching { LocalDateTime.now().toString() }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=ClientUpTime") }
                .getOrNull(),
            currentTimeZone = runCatching { ZoneId.systemDefault().toString() }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=CurrentTimeZone") }
                .getOrNull(),
            hostName = runCatching { Build.MODEL }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=HostName") }
                .getOrNull(),
            ipAddress = runCatching { PhysicalAddressHelper.getInternalIpAddress() }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=IpAddress") }
                .getOrNull(),
            physicalAddress = runCatching { SharedPreferencesManager.getValue("physicalAddress") }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=PhysicalAddress") }
                .getOrNull(),
            osName = runCatching { "Android ${Build.VERSION.RELEASE}" }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=OsName") }
                .getOrNull(),
            cpuUsage = runCatching { DeviceHelper.getCpuUsagePercentage().toDouble().toString() }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=CpuUsage") }
                .getOrNull(),
            availableRaw = runCatching { "${DeviceHelper.getAvailableRAMInMb(MawiOriginApp.appContext)}MB" }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=AvailableRaw") }
                .getOrNull(),
            buildNumber = runCatching { MawiOriginApp.getVersionName() }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=BuildNumber") }
                .getOrNull(),
            videoControllerInfo = runCatching { DeviceHelper.gpuDetails }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=VideoControllerInfo") }
                .getOrNull() ?: "",
            drivesAvailableFreeSpace = runCatching { DeviceHelper.getDrivesAvailableFreeSpace() }
                .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=DrivesAvailableFreeSpace") }
                .getOrNull() ?: ""
        )
    }

    /**
     * Same log-and-null pattern as the inline runCatching blocks, keyed by the field name.
     */
    private fun <T> safeValue(name: String, block: () -> T): T? {
        return runCatching(block)
            .onFailure { Timber.tag(TAG).e(it, "Failed to collect machine data field=$name") }
            .getOrNull()
    }
}
