/*
 * Drives the app's entry screen: it restores the saved user-flow page, prepares connection
 * services for that page, and sends the view to the matching screen. It also turns screen bitmaps
 * into white-backed, resized PNG Base64 strings stored in SnapshotHolder, and reacts to "rotation"
 * and "logout" preference changes. bind registers the preference listener and unBind removes it.
 * onAppCreated creates ioScope before any service setup. start repeats the startup only while
 * state is still Unknown, and onAppDestroyed resets state and cancels the scope.
 */
package com.dalbedex.android_tv.presentation.origin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix

import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.services.singletones.SignalRService
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.common.SnapshotHolder
import com.dalbedex.android_tv.domain.repository.AppPages
import com.dalbedex.android_tv.domain.repository.AppPages.Unknown
import com.dalbedex.android_tv.domain.repository.IAppUserFlow
import com.dalbedex.android_tv.utils.deviceHelper.DeviceHelper
import com.dalbedex.android_tv.utils.extentions.toPNGBase64Quality100String

import java.util.concurrent.ScheduledFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class OriginPresenter(
    private val appFlowState: IAppUserFlow,
    private val signalRService: SignalRService,
) : OriginContract.Presenter, SharedPreferencesManager.ValueChangeListener {

    override var view: OriginContract.View? = null

    /**
     * Exists only between onAppCreated and onAppDestroyed. Every ioScope?.launch is skipped while
     * it is null, including reconnects and rotation updates.
     */
    private var ioScope: CoroutineScope? = null
    private var scheduledTask: ScheduledFuture<*>? = null

    /**
     * Unknown means the flow position has not been restored yet. checkDoesAppStartedCorrectly uses
     * this to decide whether to repeat the startup.
     */
    private var state: AppPages = Unknown

    private fun onAppStateChanged(newState: AppPages) {
        Timber.i("onAppStateChanged() called with: newState = $newState")
        state = newState
    }

    override suspend fun start() {
        Timber.v("start() called")
        view?.let {
            checkDoesAppStartedCorrectly(it)
        }
    }

    override fun bind(view: OriginContract.View) {
        super.bind(view)
        // unBind removes exactly these keys, so the two arrays must stay in step.
        SharedPreferencesManager.trackValuesChanges(arrayOf("rotation", "logout"), this)
    }

    override fun onAppCreated(v: OriginContract.View) {
        Timber.v("onAppCreated() called ${DeviceHelper.collectDeviceInfo()}")
        // Must be created before setupServicesToAppState, because the Waiting and Demonstration
        // branches launch on it. Otherwise their reconnect would be silently skipped.
        ioScope = CoroutineScope(Dispatchers.IO)
        onAppStateChanged(appFlowState.restoreAppUserFlowPosition())
        setupServicesToAppState(state)
        navigateUserToEntryPoint(v, state)
    }

    override fun resumeAppState() {
        // Trigger immediate recovery check when activity resumes
        signalRService.requestRecoveryCheck("activity-resume")
    }

    override suspend fun onScreenBitmapChanged(bitmap: Bitmap, angle: Float) {
        Timber.v("onScreenBitmapChanged() called")

        withContext(Dispatchers.IO) {
            // A missing, empty or non-numeric value falls back to SNAPSHOT_QUALITY. For example,
            // "abc" fails toIntOrNull, so the fallback is used.
            val snapshotHeight = SharedPreferencesManager.getValue("ImageResolutionHeight")
                ?.takeIf { it.isNotEmpty() }
                ?.toIntOrNull() ?: OriginActivity.SNAPSHOT_QUALITY

            val snapshotWidth = SharedPreferencesManager.getValue("ImageResolutionWidth")
                ?.takeIf { it.isNotEmpty() }
                ?.toIntOrNull() ?: OriginActivity.SNAPSHOT_QUALITY

            try {
                // Drawing onto a white-filled ARGB canvas replaces transparent pixels with white
                // before encoding.
                val bitmapWithBackground = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmapWithBackground)
                canvas.drawColor(Color.WHITE)
                canvas.drawBitmap(bitmap, 0f, 0f, null)

                // Scales to exactly width by height, ignoring the source aspect ratio, so
                // 1920x1080 into 640x640 is stretched.
                val scaledBitmap = Bitmap.createScaledBitmap(bitmapWithBackground, snapshotWidth, snapshotHeight, true)
                val base64String = scaledBitmap.toPNGBase64Quality100String()
                SnapshotHolder.addImage(base64String)
                scaledBitmap.recycle()
                // The caller's bitmap is recycled here, so the caller must not draw or reuse it
                // afterwards.
                bitmap.recycle()
            } catch (e: OutOfMemoryError) {
                Timber.e("Failed to process bitmap due to insufficient memory")
            }
        }
    }

    private fun correctBitmapOrientation(sourceBitmap: Bitmap, rotationAngle: Float): Bitmap {
        val rotationMatrix = Matrix().apply {
            // Rotates by the negated angle to undo the screen rotation, so an angle of 90 becomes
            // a -90 degree turn, with filtering enabled.
            postRotate(-rotationAngle)
        }

        return Bitmap.createBitmap(
            sourceBitmap,
            0, 0,
            sourceBitmap.width, sourceBitmap.height,
            rotationMatrix,
            true
        )
    }

    /**
     * Re-runs the startup flow if the app state has not been restored yet.
     */
    private fun checkDoesAppStartedCorrectly(v: OriginContract.View) {
        if (state == Unknown) {
            // Applies the saved orientation before navigating, so the restored screen opens in the
            // stored rotation.
            setViewOrientationFromPreferences(v)
            onAppStateChanged(appFlowState.restoreAppUserFlowPosition())
            setupServicesToAppState(state)
            navigateUserToEntryPoint(v, state)
        }
    }

    /**
     * Pairing only fills the connection properties from the stored URL. Waiting and Demonstration
     * also reconnect SignalR on the IO scope with the stored machine data. A null URL or null
     * machine data skips that step.
     */
    private fun setupServicesToAppState(page: AppPages) = when (page) {
        Unknown -> {
            // Do nothing.
        }

        AppPages.Configuration -> {
            // Do nothing.
        }

        AppPages.Pairing -> {
            appFlowState.retrieveConnectionURL()?.let { baseUrl ->
                appFlowState.onFillUpConnectionProperties(baseUrl)
            }
        }

        AppPages.Waiting -> {
            appFlowState.retrieveConnectionURL()?.let { baseUrl ->
                appFlowState.onFillUpConnectionProperties(baseUrl)
            }
            ioScope?.launch {
                MachineManager.getMachineData()?.let { machine ->
                    signalRService.reconnectAndStartSignalRService(machine)
                }
            }
        }

        AppPages.Demonstration -> {
            appFlowState.retrieveConnectionURL()?.let { baseUrl ->
                appFlowState.onFillUpConnectionProperties(baseUrl)
            }
            ioScope?.launch {
                MachineManager.getMachineData()?.let { machine ->
                    signalRService.reconnectAndStartSignalRService(machine)
                }
            }
        }
    }

    private fun navigateUserToEntryPoint(v: OriginContract.View, page: AppPages) {
        Timber.v("navigateUserToEntryPoint() called with: v = $v, page = $page")
        when (page) {
            // Unknown and Configuration both lead to the configuration screen.
            Unknown -> {
                v.navigateToConfiguration()
            }

            AppPages.Configuration -> {
                v.navigateToConfiguration()
            }

            AppPages.Pairing -> {
                v.navigateToPairing()
            }

            AppPages.Waiting -> {
                v.navigateToWaiting()
            }

            AppPages.Demonstration -> {
                v.navigateToDemonstration()
            }
        }

        // Records the presenter's current state, not the page argument. Every caller here passes
        // state, so the two match.
        appFlowState.movedTo(state)
    }

    override fun onValueChanged(key: String, newValue: String) {
        when (key) {
            "rotation" -> {
                // toInt throws NumberFormatException on a non-numeric value, which is not caught.
                val rotationModeValue = newValue.toInt()

                val mode = ScreenRotationMode.fromValue(rotationModeValue)

                // Switches to the Main dispatcher because orientation changes touch the UI. The
                // update is skipped when ioScope is null.
                ioScope?.launch(Dispatchers.Main) {
                    view?.setViewOrientation(mode)
                }
            }

            "logout" -> {
                // toBoolean is true only for "true", ignoring case, so any other value does
                // nothing.
                if (newValue.toBoolean()) {
                    runLogout()
                }
            }
        }
    }

    private fun runLogout() {
        Timber.tag(TAG).i("runLogout()")
        // Resets the flag so that a later "true" write triggers logout again.
        SharedPreferencesManager.saveValue("logout", "false")
        // Re-reads the flow position and navigates to it, but services are not set up again here.
        onAppStateChanged(appFlowState.restoreAppUserFlowPosition())
        view?.let {
            navigateUserToEntryPoint(it, state)
        }
    }

    private fun setViewOrientationFromPreferences(v: OriginContract.View) {
        val screenRotation = SharedPreferencesManager.rotationMode
        v.setViewOrientation(screenRotation)
    }

    override fun unBind() {
        super.unBind()
        SharedPreferencesManager.removeValuesChangeListener(arrayOf("rotation", "logout"), this)
        scheduledTask = null
        Timber.v("unBind() called")
    }

    /**
     * Resetting to Unknown makes the next start repeat the full startup. Cancelling the scope
     * stops any reconnect jobs still running.
     */
    override fun onAppDestroyed(c: OriginContract.View) {
        onAppStateChanged(Unknown)
        ioScope?.cancel()
        ioScope = null
    }

    companion object {
        const val TAG = "OriginPresenter"
    }
}
