/*
 * This activity hosts one fragment container and swaps its page (configuration, pairing, waiting,
 * demonstration, license-expired) as the presenter or event-bus events direct. onCreate takes a
 * wake lock, goes full screen, starts data-usage tracking, the timer scheduler service and daily
 * rebirth scheduling, then hands control to the presenter. Event-bus registration spans onStart to
 * onStop, so bus events reach it only while started. Each resume requests the watchdog service and
 * schedules a delayed post-update recovery confirmation, which onPause cancels. Rotation is
 * emulated by resizing, translating and rotating the current page's target view.
 */
package com.dalbedex.android_tv.presentation.origin

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.enumerations.getCurrentRotationAngle
import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.services.singletones.timerService.TimerSchedulerService
import com.dalbedex.android_tv.common.SnapshotHolder
import com.dalbedex.android_tv.domain.network.dataUsage.DataUsageManager
import com.dalbedex.android_tv.domain.startLaunch.PostUpdateRecoveryLog
import com.dalbedex.android_tv.domain.startLaunch.PostUpdateRecoveryReceiver
import com.dalbedex.android_tv.observers.BaseEvent
import com.dalbedex.android_tv.observers.DeviceIdentificationDetailsEvent
import com.dalbedex.android_tv.observers.HandleLicenseExpiredEvent
import com.dalbedex.android_tv.observers.ReduceSnapshotQualityEvent
import com.dalbedex.android_tv.observers.SendSnapshotImmediatelyEvent
import com.dalbedex.android_tv.presentation.EyeOfSauronService
import com.dalbedex.android_tv.presentation.base.BaseFragment
import com.dalbedex.android_tv.presentation.base.BasePresenterActivity
import com.dalbedex.android_tv.presentation.pages.Orientable
import com.dalbedex.android_tv.presentation.pages.configuration.ConfigurationFragment
import com.dalbedex.android_tv.presentation.pages.demonstration.DemonstrationFragment
import com.dalbedex.android_tv.presentation.pages.details.DeviceDetailsDialog
import com.dalbedex.android_tv.presentation.pages.licenseExpired.LicenseExpiredFragment
import com.dalbedex.android_tv.presentation.pages.pairing.PairingFragment
import com.dalbedex.android_tv.presentation.pages.wait.WaitingFragment
import com.dalbedex.android_tv.presentation.utils.getRealScreenSize
import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ScreenFramesContainer
import com.dalbedex.android_tv.utils.appRebirth.AppRebirthScheduler

import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.get
import org.koin.core.annotation.KoinInternalApi
import org.koin.mp.KoinPlatformTools

import timber.log.Timber

class OriginActivity : BasePresenterActivity<OriginContract.View>(), OriginContract.View {

    /**
     * Resolved through Koin when the activity instance is constructed, before onCreate runs.
     */
    override val presenter: OriginContract.Presenter = get()
    /**
     * Kept so removeIdentificationDialog removes the same instance it showed; null while no dialog
     * is shown.
     */
    private var identificationDialog: DeviceDetailsDialog? = null
    private lateinit var wakeLock: PowerManager.WakeLock
    /**
     * The same tag is used when adding and when looking up the license-expired page, so the two
     * must stay in step.
     */
    private val licenseExpiredFragmentTag = LicenseExpiredFragment::class.java.simpleName
    private lateinit var dataUsageManager: DataUsageManager
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Non-null only between scheduling a confirmation and its cancellation in onPause or the next
     * scheduling call.
     */
    private var postUpdateRecoveryConfirmationJob: Job? = null
    /**
     * Becomes true only after a successful start request, so a failed request is retried on the
     * next onResume; a recreated activity starts again from false.
     */
    private var watchdogStartAcceptedFromActivity = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::ActivityWakeLock")
        // Acquired without a timeout; it stays held until onDestroy releases it.
        wakeLock.acquire()

        // Must run before setContentView, because requestWindowFeature is rejected once content
        // has been set.
        makeActivityFullScreen()
        setContentView(R.layout.activity_origin)
        Timber.v("onCreate() called with: savedInstanceState = $savedInstanceState")
        // Initialises the lateinit dataUsageManager, which observeDataUsage below reads; swapping
        // the two calls would throw.
        setupDataUsageManager()

        presenter.onAppCreated(this)
        observeDataUsage()

        startTimerSchedulerService(this)
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        scheduleDailyAppRebirth()

    }

    override fun onStart() {
        super.onStart()
        Timber.v("onStart() called")
        // Paired with unregister in onStop, so handlers never run while the activity is stopped.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // Only the first successful request per instance actually calls the service; later resumes
        // return early.
        ensureWatchdogServiceStarted()
        presenter.resumeAppState()
        Timber.v("onResume() called")
        // Reads the current intent, which onNewIntent may have replaced through setIntent.
        schedulePostUpdateRecoveryConfirmation(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the newest intent so a later onResume schedules recovery against it rather than
        // the launching one.
        intent?.let { setIntent(it) }
        presenter.resumeAppState()
        Timber.v("onNewIntent() called with: intent = $intent")
        // When the activity is not resumed, the following onResume schedules the confirmation, so
        // it is scheduled here only if already resumed.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            schedulePostUpdateRecoveryConfirmation(intent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Timber.v("onSaveInstanceState() called with: outState = $outState")
    }

    override fun onPause() {
        // Only a confirmation still waiting out its delay counts as interrupted; a finished job is
        // not recorded.
        if (postUpdateRecoveryConfirmationJob?.isActive == true) {
            PostUpdateRecoveryReceiver.recordActivityResumeInterrupted(this)
        }
        postUpdateRecoveryConfirmationJob?.cancel()
        postUpdateRecoveryConfirmationJob = null
        Timber.v("onPause() called")
        super.onPause()
    }

    override fun onStop() {
        Timber.v("onStop() called")
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        Timber.v("onDestroy() called")
        // The presenter is told before super.onDestroy; the wake lock is released last, and isHeld
        // guards against releasing it twice.
        presenter.onAppDestroyed(this)
        super.onDestroy()
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }

    /**
     * Forwards the event to whatever page fills the container; an empty container or a page of any
     * other type silently drops it.
     */
    override fun sendEventToPagesFragment(event: BaseEvent) {
        Timber.v("sendEventToPagesFragment($event)")
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        when (fragment) {
            is BaseFragment<*> -> {
                fragment.handleEvent(event)
            }

            is DemonstrationFragment -> {
                fragment.handleEvent(event)
            }
        }
    }

    companion object {
        private const val REQUEST_SCREENSHOT_PERMISSION = 1234
        private const val TAG = "OriginActivity"

        /**
         * Shared by all instances through the companion object and lowered by
         * handleReduceSnapshotQualityEvent.
         */
        var SNAPSHOT_QUALITY = 120
    }

    private fun observeDataUsage() {
        // collect suspends until the flow completes, so resetIfNewMonth below runs only after
        // collection ends; the coroutine is cancelled with the lifecycle.
        lifecycleScope.launch {
            dataUsageManager.dataUsageFlow().collect { formattedTotalMB ->
                Timber.tag("OriginActivity").i("Application Total Data Usage in MB: $formattedTotalMB")
            }

            dataUsageManager.resetIfNewMonth()
        }
    }

    /**
     * MAIN thread mode lets the handlers touch fragments directly; BaseEvent subtypes not listed
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleNavigationEvent(event: BaseEvent) {
        when (event) {
            is DeviceIdentificationDetailsEvent -> handleDeviceIdentificationDetailsEvent(event.isVisible)
            is SendSnapshotImmediatelyEvent -> handleSendSnapshotImmediatelyEvent(event.screenFramesContainer)
            is HandleLicenseExpiredEvent -> handleLicenseExpiredEvent(event.isExpired)
            is ReduceSnapshotQualityEvent -> handleReduceSnapshotQualityEvent()
        }
    }

    /**
     * Reads the rotation mode from preferences on every call, so a changed setting applies to the
     * next bitmap passed to the presenter.
     */
    suspend fun handleSnapshotEvent(bitmap: Bitmap) {
        val rotationMode = SharedPreferencesManager.getRotationMode()
        val rotationAngle = rotationMode.getCurrentRotationAngle()
        presenter.onScreenBitmapChanged(bitmap, rotationAngle)
    }

    // Lowers the shared snapshot quality by 10 on each event
    private fun handleReduceSnapshotQualityEvent() {
        Timber.tag("OriginActivity").i("handleReduceSnapshotQualityEvent()")
        // Starting at 120, three events leave 90; nothing in this class raises it again.
        SNAPSHOT_QUALITY -= 10
    }

    private fun handleDeviceIdentificationDetailsEvent(isVisible: Boolean) {
        if (isVisible) {
            showIdentificationDialog()
        } else {
            removeIdentificationDialog()
            // Below API 26, hiding the dialog also recreates the activity in a fresh task.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) restartActivity()
        }
    }

    private fun showIdentificationDialog() {
        // Each call creates a new dialog and overwrites the stored reference.
        identificationDialog = DeviceDetailsDialog().also {
            it.show(supportFragmentManager, "DeviceDetailsDialog_TAG_ID")
        }
        Timber.tag("OriginActivity").i("identificationDialog was shown()")
    }

    private fun removeIdentificationDialog() {
        identificationDialog?.also {
            // The removal is posted to the UI thread and allowed after state saving, while the
            // reference is cleared at once, before that transaction runs.
            runOnUiThread { supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
            identificationDialog = null
            Timber.tag("OriginActivity").i("identificationDialog removed")
        }
    }

    // Cама отправка скриншота
    @OptIn(KoinInternalApi::class)
    private fun handleSendSnapshotImmediatelyEvent(screenFramesContainer: ScreenFramesContainer?) {
        Timber.tag("OriginActivity").i("handleSendSnapshotImmediatelyEvent()")
        // Runs on lifecycleScope, so a send still in progress is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch {
            val resultScreenImage: String? = SnapshotHolder.getLastImage()

            // Looked up from the Koin root scope on each event rather than injected into the
            // activity.
            val fileLoader: FileLoader = KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope.get()
            // This status is stamped on every screen, but only index 0 gets the latest image: with
            // three screens, screen 0 gets the new image while 1 and 2 keep theirs. A null
            // container sends nothing.
            val contentStatus: ScreenContentStatus = fileLoader.reportedContentStatus()

            // обновляем контент статус и изображение, замена состояния в контейнере (копия с изменёнными полями)
            val modifiedContainer = screenFramesContainer?.copy(
                screens = screenFramesContainer.screens?.mapIndexed { index, screen ->
                    screen.copy(
                        screenContentStatus = contentStatus,
                        image = if (index == 0) resultScreenImage else screen.image
                    )
                }
            )

            // отправляем само обновлённое сообщение со всеми данными
            modifiedContainer?.let { ServerInteractionProvider.sendNotificationPackageAsync(it) }
        }
    }

    private fun handleLicenseExpiredEvent(isExpired: Boolean) {
        Timber.tag("OriginActivity").i("handleLicenseExpiredEvent() with isExpired = $isExpired")

        // True replaces the current page; false removes the license page and goes to waiting only
        // if one was found by tag.
        if (isExpired) {
            showLicenseExpiredFragment()
        } else if (!isExpired) {
            hideLicenseExpiredFragment()
        }
    }

    private fun showLicenseExpiredFragment() {
        Timber.tag("OriginActivity").i("showLicenseExpiredFragment()")
        val fragment = LicenseExpiredFragment()
        // commit is asynchronous, so the page appears once the fragment manager runs the
        // transaction.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, licenseExpiredFragmentTag).commit()
    }

    private fun hideLicenseExpiredFragment() {
        Timber.tag("OriginActivity").i("hideLicenseExpiredFragment()")
        val fragment = supportFragmentManager.findFragmentByTag(licenseExpiredFragmentTag)
        fragment?.let {
            supportFragmentManager.beginTransaction()
                .remove(it)
                .commit()
            // Forces the removal to finish, so showPage sees the container after the license page
            // is gone.
            supportFragmentManager.executePendingTransactions()

            // Переключаем на основной фрагмент (экран WaitingFragment)
            navigateToWaiting()
        }
    }

    private fun startTimerSchedulerService(context: Context) {
        TimerSchedulerService.startService(context)
    }

    override fun setViewOrientation(rotationMode: ScreenRotationMode) {
        Timber.tag("OriginActivity").i("setViewOrientation() called rotationMode = $rotationMode")

        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // Only pages implementing Orientable are turned; otherwise the call changes nothing.
        val targetRotatedView: View? = (fragment as? Orientable)?.getOrientationTargetView()
        targetRotatedView?.let { view: View ->
            when (rotationMode) {
                ScreenRotationMode.Landscape -> emulateLandscape(view)
                ScreenRotationMode.LandscapeFlipped -> emulateLandscape(view, isFlipped = true)
                ScreenRotationMode.Portrait -> emulatePortrait(view, isFlipped = false)
                ScreenRotationMode.PortraitFlipped -> emulatePortrait(view, isFlipped = true)
            }
        }
    }

    /**
     * Restores full-size layout and clears the translations a portrait call may have left, so
     * switching back from portrait lines up again.
     */
    private fun emulateLandscape(view: View, isFlipped: Boolean = false) {
        view.updateLayoutParams {
            height = ViewGroup.LayoutParams.MATCH_PARENT
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        view.apply {
            rotation = if (isFlipped) 180f else 0f
            translationX = 0f
            translationY = 0f
        }
    }

    private fun emulatePortrait(view: View, isFlipped: Boolean = false) {
        val (screenWidth, screenHeight) = windowManager.getRealScreenSize()

        // The view is laid out with swapped sides so that, after a quarter turn, it covers the
        // physical screen; on a 1920x1080 screen it becomes 1080 wide and 1920 tall.
        view.updateLayoutParams {
            width = screenHeight  // логическая ширина становится высотой экрана
            height = screenWidth // логическая высота становится шириной экрана
        }

        // Сдвигаем вправо|влево, так как width превышает высоту экрана
        val offset: Float = (screenWidth - screenHeight) / 2f
        // Rotation pivots about the view centre; with 1920x1080 the offset is 420, moving the
        // centre from (540,960) to (960,540), the screen centre, before the 90 or 270 degree turn.
        view.translationX = offset
        view.translationY = -offset  // сдвигаем вверх|вниз, так как height превышает ширину экрана

        /**
         * 0f	Портретный режим (без поворота)
         * 90f	Вращение по часовой стрелке. Альбомный режим, как в телефоне при повороте вправо.
         * 180f	Перевёрнутый экран — "вверх ногами"
         * 270f	Вращение против часовой стрелки. Альбомный режим, как в телефоне при повороте влево.
         * (можно использовать и отрицательные значения: -90f == 270f)
         */
        view.rotation = if (isFlipped) 270f else 90f
    }

    override fun navigateToConfiguration() = showPage(ConfigurationFragment())

    override fun navigateToPairing() = showPage(PairingFragment())

    override fun navigateToWaiting(title: String?) = showPage(WaitingFragment())

    override fun navigateToDemonstration() = showPage(DemonstrationFragment())

    /**
     * Skips a page of the class already shown, so navigateToWaiting while WaitingFragment is
     * displayed keeps its state; the new page is tagged with its simple class name.
     */
    private fun showPage(page: Fragment) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (currentFragment != null && currentFragment.javaClass == page.javaClass) {
            Timber.v("Current fragment is the same type as new fragment. Skipping transaction.")
        } else {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, page, page.javaClass.simpleName)
                .commit()
        }
    }

    override fun handleError(string: String) {
    }

    override fun handleError(resource: Int) {
    }

    private fun scheduleDailyAppRebirth() {
        // The scheduler comes from getInstance, so repeated onCreate calls reach the same
        // scheduler object.
        val scheduler = AppRebirthScheduler.getInstance()
        scheduler.scheduleDailyAppRebirth()
    }

    private fun setupDataUsageManager() {
        Timber.tag("OriginActivity").i("setupDataUsageManager()")
        // The monthly reset runs before tracking starts, so tracking does not begin on the
        // previous month's total.
        dataUsageManager = DataUsageManager()
        dataUsageManager.resetIfNewMonth()
        dataUsageManager.startTracking()
    }

    private fun makeActivityFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // IMMERSIVE_STICKY lets swiped-in system bars hide again on their own.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private fun restartActivity() {
        Timber.tag(TAG).i("restartActivity()")
        val intent = Intent(this, OriginActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes the existing task, so the new instance replaces this
        // one, which finish then closes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Cancels any pending confirmation, then asks the receiver whether this resume is a candidate;
     * if it is, waits the stability window and confirms only if the activity is still resumed.
     */
    private fun schedulePostUpdateRecoveryConfirmation(recoveryIntent: Intent?) {
        postUpdateRecoveryConfirmationJob?.cancel()
        postUpdateRecoveryConfirmationJob = null

        val accepted = PostUpdateRecoveryReceiver.recordActivityResumeCandidate(this, recoveryIntent)
        if (!accepted) return

        postUpdateRecoveryConfirmationJob = lifecycleScope.launch {
            delay(PostUpdateRecoveryReceiver.activityStabilityWindowMs())
            // onPause normally cancels the job first; this branch records an interruption if the
            // delay ends without the activity resumed.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                PostUpdateRecoveryReceiver.confirmStableActivityResume(this@OriginActivity, recoveryIntent)
            } else {
                PostUpdateRecoveryReceiver.recordActivityResumeInterrupted(this@OriginActivity)
            }
        }
    }

    private fun ensureWatchdogServiceStarted() {
        if (watchdogStartAcceptedFromActivity) return

        val result = EyeOfSauronService.requestStart(this, "origin-activity-onResume")
        watchdogStartAcceptedFromActivity = result.isSuccess
        // Logs the outcome; details are empty on success and have the form error=ClassName:message
        // on failure.
        PostUpdateRecoveryLog.appendPending(
            context = this,
            event = if (result.isSuccess) {
                "WATCHDOG_START_REQUESTED_FROM_ACTIVITY"
            } else {
                "WATCHDOG_START_REQUEST_FAILED_FROM_ACTIVITY"
            },
            details = result.exceptionOrNull()
                ?.let { "error=${it.javaClass.simpleName}:${it.message}" }
                .orEmpty()
        )
    }
}
