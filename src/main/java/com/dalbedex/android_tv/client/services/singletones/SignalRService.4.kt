package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.models.MachineSchedule
import com.dalbedex.android_tv.client.models.UpdateScreenImageResolution
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.data.machine_actions.MachineActionsPlanner
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

// Handles incoming machine events (rotation, category, refresh rate, schedule, resolution,
// snapshot, identification and zoom). Each handler is guarded by a one-shot flag so that
// duplicate events arriving close together are skipped.
class SignalRService(private val machineActionsPlanner: MachineActionsPlanner) {

    /**
     * Must be assigned before any handler runs. Every guarded handler launches in it, and reading
     * it unassigned throws UninitializedPropertyAccessException.
     */
    private lateinit var scope: CoroutineScope

    // --- Idempotency flags ---

    private val isScreenRotationHandled = AtomicBoolean(false)
    private val isCategoryChangedHandled = AtomicBoolean(false)
    private val isAndroidModeChangeHandled = AtomicBoolean(false)
    private val isSetRefreshRateHandled = AtomicBoolean(false)
    private val isChangeScreenImageResolutionHandled = AtomicBoolean(false)
    private val isResetScreenImageResolutionHandled = AtomicBoolean(false)
    private val isSnapshotHandled = AtomicBoolean(false)
    private val isIdentifyScreensEnabled = AtomicBoolean(false)
    private val isIdentifyScreensDisabled = AtomicBoolean(false)
    private val isZoomChangedHandled = AtomicBoolean(false)
    private val isTokenUpdateHandled = AtomicBoolean(false)

    companion object

    // --- Reset helpers ---

    private fun resetCategoryChangedFlag() {
        isCategoryChangedHandled.set(false)
    }

    private fun resetAndroidModeChangeFlag() {
        isAndroidModeChangeHandled.set(false)
    }

    private fun resetSetRefreshRateFlag() {
        isSetRefreshRateHandled.set(false)
    }

    private fun resetChangeScreenImageResolutionFlag() {
        isChangeScreenImageResolutionHandled.set(false)
    }

    private fun resetResetScreenImageResolutionFlag() {
        isResetScreenImageResolutionHandled.set(false)
    }

    private fun resetSnapshotFlag() {
        isSnapshotHandled.set(false)
    }

    private fun resetIdentifyScreensEnabledFlag() {
        isIdentifyScreensEnabled.set(false)
    }

    private fun resetIdentifyScreensDisabledFlag() {
        isIdentifyScreensDisabled.set(false)
    }

    private fun resetZoomChangedFlag() {
        isZoomChangedHandled.set(false)
    }

    private fun resetTokenUpdateFlag() {
        isTokenUpdateHandled.set(false)
    }

    // --- Event handlers ---

    private fun handleRotateScreen(rotation: Int) {
        // compareAndSet lets only the first caller through while the flag is false. Any call
        // arriving within the 500 ms before the launched reset clears it is logged and dropped.
        if (isScreenRotationHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService")
                .i("onEvent_RotateScreenAsync: $rotation")
            // The rotation is saved on the calling thread, so it is stored before the debounce
            // window starts.
            SharedPreferencesManager.saveRotationMode(ScreenRotationMode.fromValue(rotation))

            scope.launch {
                delay(500)
                resetScreenRotationFlag()
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_RotateScreenAsync: skipping! Event already handled")
        }
    }

    private fun handleCategoryChanged(categoryId: Int?) {
        // This method never clears the flag. Until something else resets it, every later category
        // event takes the skip branch.
        if (isCategoryChangedHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService")
                .i("onEvent_categoryChanged: $categoryId")
            scope.launch {
                // The service is passed along so the work function can reach this instance.
                handleCategoryChangedWork(categoryId, this@SignalRService)
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_categoryChanged: skipping! Event already handled")
        }
    }

    private fun handleChangeAndroidMode(mode: Int) {
        if (isAndroidModeChangeHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService")
                .i("onEvent_changeAndroidModeAsync: $mode")
            // The mode is saved synchronously. Only the flag reset is deferred to the coroutine.
            MachineManager.saveMachineMode(mode)
            scope.launch {
                delay(500)
                resetAndroidModeChangeFlag()
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_changeAndroidModeAsync: skipping! Event already handled")
        }
    }

    private fun handleSetRefreshRate(refreshRateMillis: Int?) {
        Timber.tag("SignalRService").i("handleSetRefreshRate() called")
        // Duplicates are dropped here without a warning, unlike most handlers. The flag is not
        // cleared in this method.
        if (isSetRefreshRateHandled.compareAndSet(false, true)) {
            scope.launch {
                setRefreshRateWork(refreshRateMillis, this@SignalRService)
            }
        }
    }

    private fun handleSetMachineSchedule(machineSchedule: MachineSchedule?) {
        Timber.tag("SignalRService")
            .i("onEvent_SetMachineSchedule: received event with data %s", machineSchedule)
        // There is no duplicate guard, so every event reaches the planner. A null schedule is
        // replaced by a default MachineSchedule rather than skipped.
        machineActionsPlanner.schedule(machineSchedule ?: MachineSchedule())
    }

    private fun handleChangeScreenImageResolution(data: UpdateScreenImageResolution) {
        // The flag is left set here. Clearing it is not done in this method, so repeats are
        // skipped until it is reset.
        if (isChangeScreenImageResolutionHandled.compareAndSet(false, true)) {
            scope.launch {
                changeScreenImageResolutionWork(data, this@SignalRService)
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_ChangeScreenImageResolution: skipping! Event already handled")
        }
    }

    private fun handleResetScreenImageResolution() {
        if (isResetScreenImageResolutionHandled.compareAndSet(false, true)) {
            scope.launch {
                Timber.tag("SignalRService")
                    .i("onEvent_ResetScreenImageResolution: resetting width and height")
                // Height and width are written one after the other in the same coroutine. The flag
                // is cleared only after both writes and the delay.
                updatePreference(
                    "ImageResolutionHeight",
                    "120"
                )
                updatePreference(
                    "ImageResolutionWidth",
                    "120"
                )
                delay(500)
                resetResetScreenImageResolutionFlag()
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_ResetScreenImageResolution: skipping! Event already handled")
        }
    }

    private fun handleShowImageInSnapshot(showImage: Boolean) {
        // Duplicates inside the window are dropped silently; there is no else branch to log them.
        if (isSnapshotHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService")
                .i("onEvent_showImageInSnapshot showImage=$showImage")

            scope.launch {
                // The value is written inside the coroutine, so it lands after this method has
                // returned.
                updatePreference(
                    "showImageInSnapshot",
                    showImage
                )
                delay(500)
                resetSnapshotFlag()
            }
        }
    }

    private fun handleEnableIdentifyScreens() {
        if (isIdentifyScreensEnabled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_EnableIdentifyScreens")

            // The dialog is shown and the visibility preference set synchronously, before the 500
            // ms debounce starts.
            showIdentificationDialog()
            updatePreference("isDeviceDetailsDialogVisible", true)

            scope.launch {
                delay(500)
                resetIdentifyScreensEnabledFlag()
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_EnableIdentifyScreens: skipping! Event already handled")
        }
    }

    /**
     * This uses its own flag, separate from the enable flag, so an enable followed quickly by a
     * disable is not suppressed.
     */
    private fun handleDisableIdentifyScreens() {
        if (isIdentifyScreensDisabled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_DisableIdentifyScreens")

            // Both preferences are updated before the notification dialog is hidden, all on the
            // calling thread.
            updatePreference("bitmapDialog", "")
            updatePreference("isDeviceDetailsDialogVisible", false)
            hideNotificationDialog()

            scope.launch {
                delay(500)
                resetIdentifyScreensDisabledFlag()
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_DisableIdentifyScreens: skipping! Event already handled")
        }
    }

    private fun handleZoomChanged(zoomType: Int) {
        if (isZoomChangedHandled.compareAndSet(false, true)) {
            Timber.tag("SignalRService").i("onEvent_ZoomChanged $zoomType")

            scope.launch {
                // The zoom type is stored as its decimal string, so 2 is saved as "2".
                updatePreference("zoomType", zoomType.toString())
                delay(500)
                resetZoomChangedFlag()
            }
        } else {
            Timber.tag("SignalRService")
                .w("onEvent_ZoomChanged: skipping! Event already handled")
        }
    }
}
