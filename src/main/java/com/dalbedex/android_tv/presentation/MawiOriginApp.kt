/*
 * Boots the main app process: if this is the restart process it stops early, otherwise it
 * publishes a global context, plants file logging, prepares ThreeTen time data, registers
 * lifecycle observers, starts Koin, restores planned machine actions, starts a watchdog service,
 * schedules a daily restart and starts data usage tracking. The companion's context and version
 * name work only after onCreate has set appContext.
 */
package com.dalbedex.android_tv.presentation

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.jakewharton.threetenabp.AndroidThreeTen
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.data.machine_actions.MachineActionsPlanner
import com.dalbedex.android_tv.data.machine_actions.ScheduledAppRestart
import com.dalbedex.android_tv.di.appModule
import com.dalbedex.android_tv.di.networkModule
import com.dalbedex.android_tv.di.repositoryModule
import com.dalbedex.android_tv.domain.network.dataUsage.DataUsageManager
import com.dalbedex.android_tv.domain.playback.PlaybackStateCoordinator
import com.dalbedex.android_tv.utils.analytic.logtree.FileLoggingTree
import com.dalbedex.android_tv.utils.appRebirth.AppRebirthScheduler
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.logger.Level
import timber.log.Timber

class MawiOriginApp : Application() {
    companion object {
        private const val TAG = "MawiOriginApp"
        /**
         * Set only in onCreate. Reading it before then, or in the restart process, throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
            /**
             * Renaming the JVM getter avoids a signature clash with the explicit getAppContext()
             * below; versionName uses the same trick.
             */
            @JvmName("appContextProperty") get
            private set
        fun getAppContext(): Context = appContext
        val versionName: String
            @JvmName("versionNameProperty") get() = getVersionName()
        fun getVersionName(): String =
            appContext.let {
                it.packageManager.getPackageInfo(it.packageName, 0).versionName.toString()
            }
    }
    /**
     * Set by setupDataUsageManager at the end of onCreate; it is uninitialized until then.
     */
    lateinit var dataUsageManager: DataUsageManager

    /**
     * Needed because scopeRegistry.rootScope is Koin internal API.
     */
    @OptIn(KoinInternalApi::class)
    override fun onCreate() {
        Timber.tag(TAG).v("onCreate() was called")
        super.onCreate()

        // The restart process skips every setup step, so appContext and dataUsageManager stay
        // uninitialized there.
        if (ScheduledAppRestart.isRestartProcess(this)) return

        appContext = this

        setupLogs()

        Timber.tag(TAG).i("main_process_started pid=%s", android.os.Process.myPid())

        AndroidThreeTen.init(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleTracker)
        registerActivityLifecycleCallbacks(ActivityLifecycleObserver())
        initializeDI()
        GlobalContext.get().scopeRegistry.rootScope
            .get<MachineActionsPlanner>()
            .restore()
        startWatchdogService()
        scheduleDailyAppRebirth()
        setupDataUsageManager()
    }

    private fun initializeDI() {
        GlobalContext.startKoin {
            androidLogger(Level.NONE)
            androidContext(this@MawiOriginApp)
            modules(appModule, repositoryModule, networkModule)
        }
        // Runs after startKoin, with the application as context.
        SharedPreferencesManager.initialize(this)
        PlaybackStateCoordinator.resetSessionManualOverride()
    }

    private fun setupLogs() {
        Timber.plant(FileLoggingTree(applicationContext))
    }

    private fun setupDataUsageManager() {
        dataUsageManager = DataUsageManager()
        // Resets the monthly counters before tracking starts, so usage from a past month is not
        // carried into this one.
        dataUsageManager.resetIfNewMonth()
        dataUsageManager.startTracking()
    }

    private fun setupMicrosoftAnalytics() =
        AppCenter.start(
            this, "<APP_CENTER_APP_SECRET>",
            Analytics::class.java, Crashes::class.java
        )

    private fun scheduleDailyAppRebirth() {
        AppRebirthScheduler.getInstance().scheduleDailyAppRebirth()
    }

    private fun startWatchdogService() {
        // The string tells the service which caller requested the start.
        EyeOfSauronService.requestStart(this, "application-onCreate")
    }
}
