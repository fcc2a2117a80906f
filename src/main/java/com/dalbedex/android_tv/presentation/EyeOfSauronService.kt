package com.dalbedex.android_tv.presentation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.services.singletones.SignalRService
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.presentation.origin.OriginActivity

import java.util.concurrent.TimeUnit

import kotlin.Result

import org.koin.android.ext.android.inject

import timber.log.Timber

/**
 * Every minute, this foreground watchdog asks SignalR for a recovery check. When the process is
 * not in the foreground, it relaunches OriginActivity unless maintenance mode is on.
 */
class EyeOfSauronService : Service() {

    companion object {
        private const val TAG = "EyeOfSauronService"
        private const val NOTIFICATION_ID = 43001

        private const val notificationTitle = "Mawi Monitoring Service"
        private const val notificationDescription = "Monitoring app status and collect data to improve service better..."
        private const val channelName = "Mawi Service Channel"
        private const val channelId = "mawi_watchdog_service_channel"

        private const val EXTRA_START_SOURCE = "watchdog_start_source"

        /**
         * Start failures are caught and returned, not thrown, so callers must check the Result. On
         * O and later the service must reach startForeground quickly, which onCreate does.
         */
        fun requestStart(context: Context, source: String): Result<Unit> {
            val appContext = context.applicationContext
            val serviceIntent = Intent(appContext, EyeOfSauronService::class.java).apply {
                putExtra(EXTRA_START_SOURCE, source)
            }

            val startResult: Result<Unit> = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appContext.startForegroundService(serviceIntent)
                } else {
                    appContext.startService(serviceIntent)
                }
            }

            startResult
                .onSuccess {
                    Timber.tag(TAG).i("Watchdog service start requested. source=$source")
                }
                .onFailure { startError ->
                    Timber.tag(TAG).w(
                        startError,
                        "Watchdog service start was rejected. source=$source error=${startError.javaClass.simpleName}:${startError.message}"
                    )
                }

            return startResult
        }
    }

    /**
     * Interval between app state checks.
     */
    private val checkInterval = TimeUnit.MINUTES.toMillis(1)

    /**
     * Handler for posting and removing callbacks.
     */
    private lateinit var handler: Handler
    /**
     * Injected lazily; the first access is in onStartCommand, after onCreate has run.
     */
    private val signalRService: SignalRService by inject()

    /**
     * Called when the service is created.
     *
     * Initializes the Handler and starts the service in the foreground before any runnable/handler work.
     */
    override fun onCreate() {
        super.onCreate()
        // The main looper runs every check and the relaunching startActivity on the main thread.
        handler = Handler(Looper.getMainLooper()) // Initialize the Handler with the main looper

        // Start foreground as early as possible in the service lifecycle.
        startForegroundServiceWithNotification()
    }

    /**
     * Called when the service is started.
     *
     * It Resets the runnable to restart the app state check, ensuring the service is always running and backs it into the foreground.
     * The START_STICKY flag ensures the service is restarted if it is terminated by the system.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is null when the system restarts this sticky service, so the source then logs
        // as empty.
        Timber.tag(TAG).i("onStartCommand() source=${intent?.getStringExtra(EXTRA_START_SOURCE).orEmpty()} startId=$startId")

        // Kritik Note: Service tekrar başlatıldığında da watchdog recovery beklemeden bir kontrol başlatsın.
        signalRService.requestRecoveryCheck(reason = "watchdog-start")
        // Removing first keeps a single pending check even when onStartCommand runs repeatedly.
        // The first periodic check comes one interval (60,000 ms) later.
        handler.removeCallbacks(checkAppStateRunnable)
        handler.postDelayed(checkAppStateRunnable, checkInterval)

        return START_STICKY // Service must be restarted if it is terminated
    }

    /**
     * Runnable that checks the app state at regular intervals.
     *
     * Checks if the current activity is in the foreground,
     * if not, brings the app to the foreground.
     */
    private val checkAppStateRunnable = object : Runnable {
        override fun run() {
            checkAppState() // Call the method to check the app state
            // Reschedules only after checkAppState returns, so the loop runs until onDestroy
            // removes it.
            handler.postDelayed(this, checkInterval)
        }
    }

    private fun checkAppState() {
        // Watchdog should also advance the SignalR recovery state machine, not only probe reachability.
        signalRService.requestRecoveryCheck(reason = "watchdog")

        // This is process-level state, so any visible activity of this app counts as foreground.
        val isAppForegroundInAppLifeCycle = AppLifecycleTracker.isAppInForeground()
        Timber.tag(TAG).i("Checking app state for foreground status. AppLifecycle InForeground: $isAppForegroundInAppLifeCycle")

        if (!isAppForegroundInAppLifeCycle) bringAppToForeground()
    }

    /**
     * Brings the application to the foreground.
     *
     * This method creates an intent to launch the OriginActivity within the app,
     * adds flags to clear the task and start a new activity, and then starts that activity.
     */
    private fun bringAppToForeground() {
        Timber.tag(TAG).i("bringAppToForeground() called")

        // In maintenance mode the relaunch is skipped, but the loop keeps running.
        val isMaintenanceMode = MachineManager.isMaintenanceAndroidMode()

        if (!isMaintenanceMode) {
            val intent = Intent(this, OriginActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a Service. CLEAR_TASK drops the
                // existing task so OriginActivity starts fresh.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)

        } else Timber.tag(TAG).i("bringAppToForeground() isMaintenanceMode: $isMaintenanceMode. The application does not open")
    }

    /**
     * Called when another component wishes to bind to the service.
     *
     * This method returns null because this service does not support binding.
     *
     * @param intent The Intent that was used to start the service.
     * @return The Binder object for interprocess communication. Always returns null in this case.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Called when the service is being destroyed.
     *
     * This method handles the cleanup process by removing any pending callbacks
     * from the Handler to prevent memory leaks or unintended behavior.
     * It logs a message indicating that the service is being destroyed.
     */
    override fun onDestroy() {
        Timber.tag(TAG).i("onDestroy() called") // Log the destruction of the service
        handler.removeCallbacks(checkAppStateRunnable) // Remove any pending callbacks to prevent memory leaks
        super.onDestroy() // Call the superclass's onDestroy method
    }

    private fun startForegroundServiceWithNotification() {
        createNotificationChannel() // Create the notification channel

        // FLAG_IMMUTABLE is required when targeting API 31 and above. UPDATE_CURRENT reuses the
        // PendingIntent for request code 0 and replaces its extras.
        val pendingIntentFlags: Int = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val notificationIntent = Intent(this, OriginActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            pendingIntentFlags
        )

        // Define the notification
        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(notificationTitle)
            .setContentText(notificationDescription)
            .setSmallIcon(R.drawable.ic_notification) // Set your notification icon
            .setContentIntent(pendingIntent)
            .build()

        // Start the service as a foreground service
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Before API 34 no foreground service type argument is needed.
            startForeground(NOTIFICATION_ID, notification)
        } else {
            // API 34 requires a service type here, and it must match a type declared for this
            // service in the manifest.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from O; older versions have no channel to create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(serviceChannel)
        }
    }
}
