package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.commandPackageEntities.ChangeScreenCommandPackage
import com.dalbedex.android_tv.client.commandPackageEntities.PlayerActionsCommandPackage
import com.dalbedex.android_tv.client.commandPackageEntities.ScheduleActionsCommandPackage
import com.dalbedex.android_tv.client.enumerations.TimerAction
import com.dalbedex.android_tv.client.models.MachineSchedule
import com.dalbedex.android_tv.client.models.UpdateScreenImageResolution
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.walls.helpers.PhysicalAddressHelper
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Owns SignalR handler registration for whichever session ConnectionManager currently holds.
 * Registration is tracked per proxyId so reconnects with a new proxy re-register, while repeat
 * calls for the same proxy are no-ops.
 */
class SignalRService private constructor(private val connectionManager: ConnectionManager) {

    // scope for internal coroutines
    private lateinit var scope: CoroutineScope

    private val registeredHandlersRegistered = AtomicBoolean(false)
    private val temporaryHandlersRegistered = AtomicBoolean(false)

    // flags and guards
    private val lastHandlersRegisteredProxyId = AtomicInteger(-1)
    private val lastTemporaryHandlersRegisteredProxyId = AtomicInteger(-1)
    /**
     * One lock serialises both registration paths, so temporary and full handler sets are never
     * attached concurrently.
     */
    private val handlersRegLock = Any()

    /**
     * Debounce guard for ReadServerMessage: true while a message is inside its 500 ms window.
     */
    private val isReadServerMessageHandled = AtomicBoolean(false)
    private val isChangeScreenHandled = AtomicBoolean(false)

    fun registerTemporaryHandlers() {
        val sourceSession = connectionManager.session
        val proxyId = sourceSession?.proxyId ?: -1
        Timber.tag("SignalRService")
            .i("registerTemporaryHandlers called. proxyId=%s, lastTemporaryHandlersRegisteredProxyId=%s, temporaryHandlersRegistered=%s", proxyId, lastTemporaryHandlersRegisteredProxyId.get(), temporaryHandlersRegistered.get())

        if (proxyId == -1) {
            Timber.tag("SignalRService").w("registerTemporaryHandlers: invalid proxyId -> skipping")
            return
        }

        // Lock-free fast path: repeated calls for a proxyId that already has temporary handlers
        // return without taking handlersRegLock.
        if (lastTemporaryHandlersRegisteredProxyId.get() == proxyId) {
            Timber.tag("SignalRService").i("registerTemporaryHandlers: already registered for proxyId=%s, skipping", proxyId)
            return
        }

        synchronized(handlersRegLock) {
            // Re-checked under handlersRegLock because two callers can both pass the unlocked
            // check for the same proxyId; without this the second would attach a duplicate
            // subscription.
            if (lastTemporaryHandlersRegisteredProxyId.get() == proxyId) {
                Timber.tag("SignalRService").i("registerTemporaryHandlers (post-lock): already registered for proxyId=%s, skipping", proxyId)
                return@synchronized
            }

            // Only the session that is still current may receive handlers; a session replaced
            // after connectionManager.session was read would have handlers attached to a dead
            // proxy.
            if (sourceSession == null || !connectionManager.isCurrent(sourceSession)) {
                Timber.tag("SignalRService").w("registerTemporaryHandlers: session is stale, cannot register handlers")
                return@synchronized
            }

            val proxy = sourceSession.proxy

            try {
                Timber.tag("SignalRService").i("registerTemporaryHandlers() attaching temporary handlers for proxyId=%s", proxyId)

                // Clearing the old subscription first keeps one ConnectAndroidDevice handler per
                // proxy. A failure here is only logged, so on() is still attempted.
                try {
                    proxy.removeSubscription("ConnectAndroidDevice")
                    Timber.tag("SignalRService").i("registerTemporaryHandlers: removed previous CONNECT_ANDROID_DEVICE subscription for proxyId=%s", proxyId)
                } catch (ex: Exception) {
                    Timber.tag("SignalRService").w(ex, "registerTemporaryHandlers: removeSubscription(CONNECT_ANDROID_DEVICE) failed, continuing")
                }

                proxy.on(
                    "ConnectAndroidDevice",
                    { userName: String, locationName: String, privateKey: String?, categoryId: Int ->
                        if (!recordCurrentInbound(sourceSession, "ConnectAndroidDevice")) return@on
                        Timber.tag("SignalRService").d(
                            "%s: userName=%s, locationName=%s, privateKeyPresent=%s, categoryId=%s, proxyId=%s",
                            "onEvent_ConnectAndroidDevice",
                            userName, locationName, privateKey!!.isNotBlank(), categoryId, sourceSession.proxyId
                        )

                        saveUserData(userName, locationName, privateKey)
                        // The physical address is preferred; when it cannot be read (null), the
                        // Android ID is used as the device identifier.
                        var newMacAddress: String? = PhysicalAddressHelper.getLocalPhysicalAddress()
                        if (newMacAddress == null) {
                            newMacAddress = PhysicalAddressHelper.getAndroidID()
                        }
                        Timber.tag("SignalRService").d("newMacAddress=%s", newMacAddress)
                        // The follow-up registration runs on the service scope rather than on the
                        // SignalR callback thread. scope must have been initialised before this
                        // event fires, or lateinit access throws.
                        scope.launch {
                            registerTemporaryHandlersCoroutine(
                                userName,
                                privateKey,
                                newMacAddress,
                                this@SignalRService,
                                locationName,
                                categoryId
                            )
                        }
                    },
                    String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType
                )

                // The flags are set only after on() succeeds, so a thrown exception leaves them
                // unset and the next call retries.
                temporaryHandlersRegistered.set(true)
                lastTemporaryHandlersRegisteredProxyId.set(proxyId)
                Timber.tag("SignalRService").i("registerTemporaryHandlers: handlers attached successfully for proxyId=%s", proxyId)
            } catch (e: Exception) {
                Timber.tag("SignalRService").e(e, "registerTemporaryHandlers: failed to attach handlers for proxyId=%s", proxyId)
                temporaryHandlersRegistered.set(false)
                // Resetting to -1 clears the "already registered" marker so that a later call for
                // the same proxyId attempts registration again.
                lastTemporaryHandlersRegisteredProxyId.set(-1)
            }
        }
    }

    /**
     * --- WHOLE HANDLERS REGISTRATION ---
     */

    fun registerRegisteredHandlers(): Boolean {
        val session = connectionManager.session
        val proxyId = session?.proxyId ?: -1
        // Returns false with no session so the caller can retry later; true means handlers are (or
        // already were) attached for the current proxy.
        val sourceSession = session ?: run {
            Timber.tag("SignalRService").w("registerRegisteredHandlers: no active session, skipping")
            return false
        }
        // Same fast path as the temporary handlers: true is returned when this proxyId is already
        // registered, without locking.
        if (lastHandlersRegisteredProxyId.get() == proxyId) {
            Timber.tag("SignalRService").i("registerRegisteredHandlers: already registered for proxyId=$proxyId, skipping")
            return true
        }

        synchronized(handlersRegLock) {
            if (lastHandlersRegisteredProxyId.get() == proxyId) {
                Timber.tag("SignalRService").i("registerRegisteredHandlers: already registered for proxyId=$proxyId (post-lock), skipping")
                return true
            }
            try {
                // Checked inside the lock so the session cannot be reported current and then have
                // handlers attached after it was replaced by another registration.
                if (!connectionManager.isCurrent(sourceSession)) {
                    Timber.tag("SignalRService").w(
                        "registerRegisteredHandlers: session became stale before attach. generation=%s, proxyId=%s",
                        sourceSession.generation, sourceSession.proxyId
                    )
                    return false
                }
                val proxy = sourceSession.proxy
                Timber.tag("SignalRService").i("registerRegisteredHandlers: registering SignalR handlers for proxyId=$proxyId")

                // --- remove old registered subscriptions to avoid duplicates ---
                try {
                    proxy.removeSubscription("ReadServerMessage")
                    proxy.removeSubscription("ChangeScreen")
                    proxy.removeSubscription("ScheduleUpdated")
                    proxy.removeSubscription("FetchLocalData")
                    proxy.removeSubscription("HandlePlaylist")
                    proxy.removeSubscription("RenameLocationAsync")
                    proxy.removeSubscription("RotateScreenAsync")
                    proxy.removeSubscription("CategoryChanged")
                    proxy.removeSubscription("ChangeAndroidModeAsync")
                    proxy.removeSubscription("SetRefreshRate")
                    proxy.removeSubscription("SetMachineSchedule")
                    proxy.removeSubscription("ChangeScreenImageResolution")
                    proxy.removeSubscription("ResetScreensImageResolution")
                    proxy.removeSubscription("ShowImageInSnapshot")
                    proxy.removeSubscription("EnableIdentifyScreens")
                    proxy.removeSubscription("DisableIdentifyScreens")
                    proxy.removeSubscription("ZoomChanged")
                    proxy.removeSubscription("UpdateToken")
                    proxy.removeSubscription("FetchMachineData")
                    proxy.removeSubscription("FetchScheduleData")
                    proxy.removeSubscription("ReloginDesktop")
                    proxy.removeSubscription("ConnectionAlive")
                    proxy.removeSubscription("HandleTimer")
                } catch (ex: Exception) {
                    Timber.tag("SignalRService").w(ex, "Error while off()ing previous handlers \u0432\u0402\u201d continuing to on()")
                }

                // Each handler goes through handleCurrentInbound with the captured session, so
                // callbacks from a superseded proxy are ignored even if their subscription
                // survives.
                proxy.on("ReadServerMessage", { ack: String? ->
                    handleCurrentInbound(sourceSession, "ReadServerMessage") { handleReadServerMessage(ack!!) }
                }, String::class.java)
                proxy.on("ChangeScreen", { cscp: ChangeScreenCommandPackage? ->
                    handleCurrentInbound(sourceSession, "ChangeScreen") { handleChangeScreen(cscp!!) }
                }, ChangeScreenCommandPackage::class.java)
                proxy.on("ScheduleUpdated", { sacp: ScheduleActionsCommandPackage? ->
                    handleCurrentInbound(sourceSession, "ScheduleUpdated") { handleScheduleUpdated(sacp!!) }
                }, ScheduleActionsCommandPackage::class.java)
                proxy.on("FetchLocalData", { ctxId: String? ->
                    handleCurrentInbound(sourceSession, "FetchLocalData") { handleFetchLocalData(ctxId!!) }
                }, String::class.java)

                proxy.on("HandlePlaylist", { c: PlayerActionsCommandPackage? ->
                    handleCurrentInbound(sourceSession, "HandlePlaylist") { handleHandlePlaylist(c!!) }
                }, PlayerActionsCommandPackage::class.java)

                proxy.on("RenameLocationAsync", { locationName: String? ->
                    handleCurrentInbound(sourceSession, "RenameLocationAsync") { handleRenameLocation(locationName!!) }
                }, String::class.java)

                proxy.on("RotateScreenAsync", { rotation: Int? ->
                    handleCurrentInbound(sourceSession, "RotateScreenAsync") { handleRotateScreen(rotation!!) }
                }, Int::class.javaPrimitiveType)
                // categoryId is passed through nullable, unlike most handlers here, which force
                // non-null with !! and throw on a null payload.
                proxy.on("CategoryChanged", { categoryId: Int? ->
                    handleCurrentInbound(sourceSession, "CategoryChanged") { handleCategoryChanged(categoryId) }
                }, Int::class.javaPrimitiveType)
                proxy.on("ChangeAndroidModeAsync", { mode: Int? ->
                    handleCurrentInbound(sourceSession, "ChangeAndroidModeAsync") { handleChangeAndroidMode(mode!!) }
                }, Int::class.javaPrimitiveType)
                // Only the second argument (refresh rate in milliseconds) is used; the other three
                // are declared so the argument count matches what the server sends.
                proxy.on("SetRefreshRate", { _: String?, refreshRateMillis: Int?, _: Int?, _: Int? ->
                    handleCurrentInbound(sourceSession, "SetRefreshRate") { handleSetRefreshRate(refreshRateMillis) }
                }, String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                proxy.on("SetMachineSchedule", { machineSchedule: MachineSchedule? ->
                    handleCurrentInbound(sourceSession, "SetMachineSchedule") { handleSetMachineSchedule(machineSchedule) }
                }, MachineSchedule::class.java)
                proxy.on("ChangeScreenImageResolution", { resolution: UpdateScreenImageResolution?, _: Boolean? ->
                    handleCurrentInbound(sourceSession, "ChangeScreenImageResolution") { handleChangeScreenImageResolution(resolution!!) }
                }, UpdateScreenImageResolution::class.java, Boolean::class.javaPrimitiveType)
                proxy.on("ResetScreensImageResolution", { _: Array<String>? ->
                    handleCurrentInbound(sourceSession, "ResetScreensImageResolution") { handleResetScreenImageResolution() }
                }, Array<String>::class.java)
                proxy.on("ShowImageInSnapshot", { showImage: Boolean? ->
                    handleCurrentInbound(sourceSession, "ShowImageInSnapshot") { handleShowImageInSnapshot(showImage!!) }
                }, Boolean::class.javaPrimitiveType)
                proxy.on("EnableIdentifyScreens", { _: Array<String>?, _: Boolean? ->
                    handleCurrentInbound(sourceSession, "EnableIdentifyScreens") { handleEnableIdentifyScreens() }
                }, Array<String>::class.java, Boolean::class.javaPrimitiveType)
                // No payload types are given, so this handler matches an event with no arguments.
                proxy.on("DisableIdentifyScreens", {
                    handleCurrentInbound(sourceSession, "DisableIdentifyScreens") { handleDisableIdentifyScreens() }
                })
                proxy.on("ZoomChanged", { zoomType: Int? ->
                    handleCurrentInbound(sourceSession, "ZoomChanged") { handleZoomChanged(zoomType!!) }
                }, Int::class.javaPrimitiveType)
                proxy.on("UpdateToken", {
                    handleCurrentInbound(sourceSession, "UpdateToken") { handleUpdateToken() }
                })
                proxy.on("FetchMachineData", { ctx: String? ->
                    handleCurrentInbound(sourceSession, "FetchMachineData") { handleGetMachineData(ctx!!) }
                }, String::class.java)
                proxy.on("FetchScheduleData", { ctx: String? ->
                    handleCurrentInbound(sourceSession, "FetchScheduleData") { handleGetScheduleData(ctx!!) }
                }, String::class.java)
                proxy.on("ReloginDesktop", { ctx: String? ->
                    handleCurrentInbound(sourceSession, "ReloginDesktop") { handleLogout(ctx!!) }
                }, String::class.java)
                // The session is passed along so the pong is attributed to the connection it
                // arrived on.
                proxy.on("ConnectionAlive", { payload: String? ->
                    handleCurrentInbound(sourceSession, "ConnectionAlive") { handlePong(sourceSession, payload!!) }
                }, String::class.java)
                proxy.on("HandleTimer", { interval: String?, action: TimerAction? ->
                    handleCurrentInbound(sourceSession, "HandleTimer") { handleTimerAction(interval, action) }
                }, String::class.java, TimerAction::class.java)

                // mark flag
                lastHandlersRegisteredProxyId.set(proxyId)
                registeredHandlersRegistered.set(true)
                Timber.tag("SignalRService").i("registerRegisteredHandlers: completed for proxyId=$proxyId")
                return true
            } catch (e: Exception) {
                Timber.tag("SignalRService").e(e, "registerRegisteredHandlers failed for proxyId=$proxyId")
                // reset so next attempt can retry
                registeredHandlersRegistered.set(false)
                lastHandlersRegisteredProxyId.set(-1)
                return false
            }
        }
    }

    private fun resetReadServerMessageFlag() {
        isReadServerMessageHandled.set(false)
    }

    private fun handleReadServerMessage(ack: String) {
        // compareAndSet lets exactly one message through per window: the first call flips false to
        // true and proceeds, and repeats within 500 ms see true and are skipped.
        val wasHandled = isReadServerMessageHandled.compareAndSet(false, true)

        if (wasHandled) {
            Timber.tag("SignalRService").i("onEvent_ReadServerMessage $ack")
            // The flag is cleared 500 ms later, so e.g. messages at 0 ms and 200 ms yield one
            // handling, and one at 600 ms is handled again.
            scope.launch {
                delay(500)
                resetReadServerMessageFlag()
            }
        } else {
            Timber.tag("SignalRService").w("onEvent_ReadServerMessage: skipping! Event already handled")
        }
    }

    /**
     * Public so code outside this class can reopen the ChangeScreen guard once the screen change
     * has finished.
     */
    fun resetChangeScreenFlag() {
        isChangeScreenHandled.set(false)
    }
}
