package com.dalbedex.android_tv.client.services

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbedex.android_tv.client.helpers.BaseGatewayUriBuilderHelper
import com.dalbedex.android_tv.client.models.UpdateMonitorProfileModel
import com.dalbedex.android_tv.client.models.clientModel.ClientData
import com.dalbedex.android_tv.client.models.machineModel.MachineTitleReportModel
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.viewModels.machineViewModel.MachineSynchPackage
import com.dalbedex.android_tv.client.viewModels.updateMonitorTitleViewModel.UpdateMonitorTitleViewModel
import com.dalbedex.android_tv.client.walls.helpers.PhysicalAddressHelper
import com.dalbedex.android_tv.data.machine_actions.DisplayPowerController
import com.dalbedex.android_tv.data.machine_actions.RootDisplayPowerController
import com.dalbedex.android_tv.data.machine_actions.RootShellExecutor
import com.dalbedex.android_tv.domain.network.ClientService
import com.dalbedex.android_tv.domain.network.DeviceService
import com.dalbedex.android_tv.domain.network.SnapshotService
import com.dalbedex.android_tv.domain.repository.IAuthRepository
import com.dalbedex.android_tv.observers.SendSnapshotImmediatelyEvent
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.realTimeInteraction.localDataModels.LocalData
import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ScreenFramesContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.koin.mp.KoinPlatformTools
import timber.log.Timber

/**
 * The device's side of the talk with the signage server over REST (the token and the server address
 * come from preferences), and the device actions run through the root shell.
 */
object ServerInteractionProvider {
    private const val TAG = "ServerInteractionProvider"

    /**
     * With a SupervisorJob, one failed background post cancels neither the other posts nor the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    /** Set once a server answered the configuration page; else the saved address is used. */
    @Volatile
    private var serverUrl: String? = null
    private var imagePostingJob: Job? = null

    /**
     * Lazy, so the root shell executor is created only when a device action is first requested.
     */
    private val displayPowerController: DisplayPowerController by lazy {
        RootDisplayPowerController(MawiOriginApp.appContext, RootShellExecutor())
    }

    /**
     * Resolved from Koin on every call and not cached in this object.
     */
    private inline fun <reified T : Any> koinGet(): T = KoinPlatformTools.defaultContext().get().get()

    /**
     * Read on every call, so a token saved by updateToken is used by the next request.
     */
    private fun bearerToken(): String = "Bearer ${SharedPreferencesManager.getValue("token")}"

    private fun physicalAddress(): String =
        SharedPreferencesManager.getValue("physicalAddress").ifBlank {
            PhysicalAddressHelper.getLocalPhysicalAddress() ?: PhysicalAddressHelper.getAndroidID()
        }

    /**
     * Only postJson reads serverUrl in this object.
     */
    fun changeServerUrl(newUrl: String) {
        Timber.tag(TAG).i("changeServerUrl() url=%s", newUrl)
        serverUrl = newUrl
    }

    // region Token

    /**
     * Asks /androidToken for a new token with the stored user name and private key and stores it.
     */
    suspend fun updateToken(): Boolean {
        val userName = SharedPreferencesManager.getValue("userName")
        val privateKey = SharedPreferencesManager.getValue("privateKey")
        // The tokens and expiry are stored only on success, with an empty refresh token when none
        // comes. On failure the old values stay.
        return koinGet<IAuthRepository>().authorizeDevice(userName, privateKey)
            .onSuccess { token ->
                SharedPreferencesManager.saveValue("token", token.accessToken)
                SharedPreferencesManager.saveValue("refreshToken", token.refreshToken ?: "")
                SharedPreferencesManager.saveValue("expiresAt", token.expiresAt)
                Timber.tag(TAG).i("updateToken(): token refreshed")
            }.onFailure { Timber.tag(TAG).e(it, "updateToken() failed") }
            .isSuccess
    }

    // endregion

    // region Machine and screens

    /**
     * The machine's schedules and screens as the server holds them, or null when it cannot be had.
     */
    suspend fun syncMachineWithServer(): MachineSynchPackage? =
        runCatching { koinGet<ClientService>().getSyncData(physicalAddress(), bearerToken()) }
            .onFailure { Timber.tag(TAG).e(it, "syncMachineWithServer() failed") }
            .getOrNull()

    /**
     * Posts the device's data, given as JSON, for the server's request contextId; true once sent.
     */
    suspend fun getMachineData(clientDataJson: String, contextId: String): Boolean =
        runCatching {
            // Parsing runs inside runCatching, so malformed JSON gives false, the same as a failed
            // request.
            val clientData = gson.fromJson(clientDataJson, ClientData::class.java)
            koinGet<ClientService>().getMachineData(contextId, clientData, bearerToken())
        }.onFailure { Timber.tag(TAG).e(it, "getMachineData() failed, contextId=%s", contextId) }
            .isSuccess

    suspend fun sendLocalDataAsync(localData: LocalData, contextId: String): Boolean =
        runCatching { koinGet<DeviceService>().sendLocalData(contextId, localData, bearerToken()) }
            .onFailure { Timber.tag(TAG).e(it, "sendLocalDataAsync() failed, contextId=%s", contextId) }
            .isSuccess

    suspend fun reportMachineTitle(title: String, snapshotInterval: Int): Boolean =
        runCatching {
            koinGet<DeviceService>().updateNewDeviceTitle(
                MachineTitleReportModel(physicalAddress(), title, snapshotInterval),
                bearerToken(),
            )
        }.onFailure { Timber.tag(TAG).e(it, "reportMachineTitle() failed") }
            .isSuccess

    suspend fun renameMainScreenToLocationNameAsync(
        physicalAddress: String,
        monitorHandler: String?,
        locationName: String,
    ): Boolean =
        runCatching {
            koinGet<DeviceService>().updateNewScreenTitle(
                UpdateMonitorTitleViewModel(physicalAddress, monitorHandler, locationName),
                bearerToken(),
            )
        }.onFailure { Timber.tag(TAG).e(it, "renameMainScreenToLocationNameAsync() failed") }
            .isSuccess

    /**
     * Tells the server whether the screen took its playlist; sent in the background.
     */
    fun updateMonitorProfile(model: UpdateMonitorProfileModel) {
        scope.launch {
            // The result is only logged; a failure is not retried.
            runCatching { postJson("api/Monitor/UpdateMonitorProfile", gson.toJson(model)) }
                .onFailure { Timber.tag(TAG).e(it, "updateMonitorProfile() failed") }
        }
    }

    /**
     * Moves the machine the server knows under the old physical address to the new one; true once
     * the server accepted it.
     */
    suspend fun updatePhysicalAddress(oldPhysicalAddress: String, newPhysicalAddress: String): Boolean =
        runCatching {
            // A non-2xx answer and a thrown error both give false.
            postJson(
                "api/Machine/UpdatePhysicalAddress",
                gson.toJson(
                    mapOf(
                        "OldPhysicalAddress" to oldPhysicalAddress,
                        "NewPhysicalAddress" to newPhysicalAddress,
                    ),
                ),
            )
        }.onFailure { Timber.tag(TAG).e(it, "updatePhysicalAddress() failed") }
            .getOrDefault(false)

    private suspend fun postJson(path: String, json: String): Boolean = withContext(Dispatchers.IO) {
        // The address set by changeServerUrl wins over the built one. The trailing slash is cut so
        // exactly one joins the path: "base/" with "api/x" gives "base/api/x".
        val baseUrl = (serverUrl ?: BaseGatewayUriBuilderHelper.build()).trimEnd('/')
        val request = Request.Builder()
            .url("$baseUrl/$path")
            .addHeader("Authorization", bearerToken())
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        // execute blocks, hence the IO dispatcher. use closes the response body.
        koinGet<OkHttpClient>().newCall(request).execute().use { response ->
            Timber.tag(TAG).i("POST %s -> %s", path, response.code)
            response.isSuccessful
        }
    }

    // endregion

    // region Screen status and images

    suspend fun sendNotificationPackageAsync(framesContainer: ScreenFramesContainer): Boolean =
        runCatching { koinGet<SnapshotService>().sendAppScreenState(framesContainer, bearerToken()) }
            .onFailure { Timber.tag(TAG).e(it, "sendNotificationPackageAsync() failed") }
            .isSuccess

    /**
     * Sends the screen's image every refreshRateMillis until stopped, through the activity's
     * immediate snapshot.
     */
    @Synchronized
    fun startClientScreenImagePosting(refreshRateMillis: Int) {
        // Any running loop is cancelled first, so calling this again only changes the rate.
        imagePostingJob?.cancel()
        imagePostingJob = scope.launch {
            while (isActive) {
                // The frames are read again each round, so saved changes reach the next image. A
                // blank value sends a null container.
                val framesJson = SharedPreferencesManager.getValue("screenFrames")
                val frames: ScreenFramesContainer? = framesJson.takeIf { it.isNotBlank() }?.let {
                    gson.fromJson(it, object : TypeToken<ScreenFramesContainer>() {}.type)
                }
                EventBus.getDefault().post(SendSnapshotImmediatelyEvent(frames))
                // At least one second between images, so a zero or negative rate cannot spin; for
                // example, 250 waits 1000 ms.
                delay(refreshRateMillis.toLong().coerceAtLeast(1_000L))
            }
        }
    }

    @Synchronized
    fun stopClientScreenImagePosting() {
        imagePostingJob?.cancel()
        imagePostingJob = null
    }

    // endregion

    // region Device actions

    suspend fun restartDevice(): Boolean = displayPowerController.restartDevice()

    suspend fun shutdownDevice(): Boolean = displayPowerController.shutdownDevice()

    /**
     * true turns the display off, false turns it on.
     */
    suspend fun switchDeviceState(turnOff: Boolean): Boolean =
        if (turnOff) displayPowerController.turnDisplayOff() else displayPowerController.turnDisplayOn()

    // endregion

    // region Playlist files

    /**
     * The playlist folders were deleted: queued and running downloads are dropped, so none writes
     * into them again.
     */
    fun screenCacheChanged() {
        Timber.tag(TAG).i("screenCacheChanged()")
        // This is the Koin single, the same FileLoader that every consumer downloads through.
        koinGet<FileLoader>().resetState()
    }

    // endregion
}
