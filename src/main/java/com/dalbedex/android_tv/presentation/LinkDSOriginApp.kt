package com.dalbedex.android_tv.presentation

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.jakewharton.threetenabp.AndroidThreeTen
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.di.appModule
import com.dalbedex.android_tv.di.networkModule
import com.dalbedex.android_tv.di.repositoryModule
import com.dalbedex.android_tv.domain.network.dataUsage.DataUsageManager
import com.dalbedex.android_tv.domain.playback.PlaybackStateCoordinator
import com.dalbedex.android_tv.utils.analytic.logtree.FileLoggingTree
import com.dalbedex.android_tv.utils.appRebirth.AppRebirthScheduler
import java.io.File
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.logger.Level
import timber.log.Timber

// Configuration
const val LOG_LEVEL = "DEBUG" //Possible Values : ("DEBUG","RELEASE")

// Shared Preferences Key
const val APP_PREFERENCES_KEY = "AppPref"
/**
 * Entry point for the application, responsible for OS resources initialization
 */
class LinkDSOriginApp : Application() {

    companion object {
        // LOG configuration
        private const val TAG = "MawiOriginApp"
        private const val SELF_UPDATE_LOG_TAG = "RootSelfUpdate"
        private const val SELF_UPDATE_LOG_FILE_NAME = "self_update.log"
        private const val MAX_SELF_UPDATE_LOG_LENGTH = 15_000

        val versionName: String
            get() {
                return "${appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName}"
            }

        lateinit var appContext: Context
            private set

    }

    /** DataUsageManager instance for monitoring data usage */
    lateinit var dataUsageManager: DataUsageManager

    /**
     * Initializes Timber logging, application context, and setup various components
     * depending on the log level.
     */
    override fun onCreate() {
        super.onCreate()
        // Set before anything else runs so code reading appContext or versionName from here on
        // never hits an uninitialized lateinit.
        appContext = this
        // Logging is planted before the first Timber call so the onCreate message below is not
        // dropped.
        setupLogs()
        Timber.tag(TAG).i("onCreate() was called")
        AndroidThreeTen.init(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleTracker)
        registerActivityLifecycleCallbacks(ActivityLifecycleObserver())

        initializeDI()
        logPersistedSelfUpdateResult()
        scheduleDailyAppRebirth()
        setupDataUsageManager()
    }


    /**
     * Initializes Koin for Dependency Injection and sets up application-wide services.
     */
    private fun initializeDI() {
        // startKoin throws if Koin is already started, so this must run only once per process.
        GlobalContext.startKoin {
            androidLogger(Level.NONE)
            androidContext(this@LinkDSOriginApp)
            modules(appModule, repositoryModule, networkModule)
        }
        // Runs after Koin starts and before the self-update log and data usage steps, so later
        // startup code can rely on preferences being initialized.
        SharedPreferencesManager.initialize(this)
        PlaybackStateCoordinator.resetSessionManualOverride()
    }

    /**
     * Sets up Timber logs based on the log level defined in the configuration.
     */
    private fun setupLogs() {
        // Any LOG_LEVEL other than "DEBUG" or "RELEASE" plants no tree, and all Timber output is
        // then discarded.
        when (LOG_LEVEL) {
            "DEBUG" -> {
                if (LOG_LEVEL == "DEBUG") Timber.plant(
                    Timber.DebugTree()
                )
            }
            "RELEASE" -> {
                if (LOG_LEVEL == "RELEASE") Timber.plant(
                    FileLoggingTree(applicationContext)
                )
            }
        }
    }
    /**
     * Reads the persisted self-update log written by the rooted updater script and logs it
     * on the normal application startup path.
     */
    private fun logPersistedSelfUpdateResult() {
        // Falls back to internal storage when external storage is unavailable; the updater's log
        // must be written to the same place for it to be found.
        val logDirectory = getExternalFilesDir(null) ?: filesDir
        val selfUpdateLogFile = File(logDirectory, SELF_UPDATE_LOG_FILE_NAME)

        if (!selfUpdateLogFile.exists()) {
            Timber.tag(SELF_UPDATE_LOG_TAG).i("No persisted self-update log found. path=${selfUpdateLogFile.absolutePath}")
            return
        }

        // A read failure is logged rather than thrown, so a bad log file never stops startup.
        runCatching {
            // Only the last 15,000 characters are kept, so the newest part of a long log survives
            // and a single log entry stays bounded.
            selfUpdateLogFile.readText()
                .takeLast(MAX_SELF_UPDATE_LOG_LENGTH)
        }.onSuccess { logContent ->
            Timber.tag(SELF_UPDATE_LOG_TAG).i("Persisted self-update script log found. path=${selfUpdateLogFile.absolutePath}\n$logContent")
        }.onFailure { error ->
            Timber.tag(SELF_UPDATE_LOG_TAG).e(error, "Failed to read persisted self-update log. path=${selfUpdateLogFile.absolutePath}")
        }
    }

    /**
     * Initializes the DataUsageManager instance and, resets usage if it's a new month,
     * and starts tracking data usage.
     */
    private fun setupDataUsageManager() {
        // Created fresh on each process start; resetIfNewMonth must run before startTracking so
        // the new month is not counted on top of old usage.
        dataUsageManager = DataUsageManager()

        dataUsageManager.resetIfNewMonth()

        // Start tracking data usage with the initialized DataUsageManager instance
        dataUsageManager.startTracking()
    }



    private fun setupMicrosoftAnalytics() {
        AppCenter.start(
            this,
            "<APP_CENTER_APP_SECRET>",
            Analytics::class.java,
            Crashes::class.java
        )
    }

    /**
     * Schedules a daily app rebirth to help initialize app anew.
     */
    private fun scheduleDailyAppRebirth() {
        AppRebirthScheduler.getInstance().scheduleDailyAppRebirth()
    }
}
