package com.dalbedex.android_tv.host

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dalbedex.android_tv.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Does the Android host's part for the app under Robolectric: starts the activities and services the app asks for,
 * fires due alarms, and runs the main looper in step with real time so that network threads and the UI interleave.
 */
class AndroidHost {
    val app: Application = RuntimeEnvironment.getApplication()
    var resumed: Activity? = null
        private set
    private val services = mutableMapOf<String, Service>()
    private val activities = mutableListOf<ActivityController<out Activity>>()

    init {
        // A device always has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e5c0de0a7b1e5")
        // Android creates the manifest's content providers when the process starts; Robolectric leaves them out
        // (PicassoProvider gives Picasso.get() its context, InitializationProvider starts ProcessLifecycleOwner).
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { resumed = activity }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) { if (resumed === activity) resumed = null }
        })
    }

    fun <T : Activity> launch(activity: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activity, intent).setup().also { activities += it }.get()

    /** Runs the host for [millis] of real time, advancing the main looper's clock alongside. */
    fun run(millis: Long, onTick: () -> Unit = {}) {
        repeat((millis / STEP_MS).toInt().coerceAtLeast(1)) {
            Thread.sleep(STEP_MS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            serveRequests()
            onTick()
        }
    }

    /** Runs until [condition] holds or [millis] of real time pass; returns whether it held. */
    fun runUntil(millis: Long, condition: () -> Boolean): Boolean {
        repeat((millis / STEP_MS).toInt()) {
            if (condition()) return true
            run(STEP_MS)
        }
        return condition()
    }

    /** Starts what the app asked Android to start and fires the alarms that are due. */
    fun serveRequests() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            val component = intent.component ?: continue
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(component.className) as Class<Activity>
            activities += Robolectric.buildActivity(cls, intent).setup()
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val component = intent.component ?: continue
            val service = services.getOrPut(component.className) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(component.className) as Class<Service>, intent).create().get()
            }
            service.onStartCommand(intent, 0, 1)
            // Android lists the app's own running services to it (TimerManager checks before starting one).
            shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services.keys.map { name ->
                ActivityManager.RunningServiceInfo().apply { this.service = ComponentName(app, name) }
            })
        }
        fireDueAlarms()
    }

    /** [now] is the wall-clock time to fire RTC alarms by; a test may pass a later one, e.g. an alarm's own time. */
    fun fireDueAlarms(now: Long = System.currentTimeMillis()) {
        val manager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmManager = shadowOf(manager)
        // The app's classes are not instrumented, so they read the JVM's wall clock for RTC alarms.
        val elapsed = SystemClock.elapsedRealtime()
        for (alarm in alarmManager.scheduledAlarms.toList()) {
            val due = when (alarm.type) {
                AlarmManager.ELAPSED_REALTIME, AlarmManager.ELAPSED_REALTIME_WAKEUP -> alarm.triggerAtMs <= elapsed
                else -> alarm.triggerAtMs <= now
            }
            if (!due) continue
            alarm.operation?.let {
                manager.cancel(it)
                // A repeating alarm stays set, for its next time.
                if (alarm.intervalMs > 0) manager.setRepeating(alarm.type, alarm.triggerAtMs + alarm.intervalMs, alarm.intervalMs, it)
                it.send()
            }
        }
    }

    /** The controller of an activity the host started, e.g. to pause it as the person at the TV leaving would. */
    fun controller(activity: Activity): ActivityController<out Activity> = activities.first { it.get() === activity }

    /**
     * Ends what the host started, as Android does when the process ends: activities still alive are paused, stopped
     * and destroyed, services destroyed, and the looper run long enough for ProcessLifecycleOwner to see the stop.
     */
    fun finishAll() {
        for (controller in activities.asReversed()) {
            val activity = controller.get()
            if (activity.isDestroyed) continue
            val state = (activity as? androidx.lifecycle.LifecycleOwner)?.lifecycle?.currentState
            runCatching {
                if (state == null || state.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) controller.pause()
                if (state == null || state.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) controller.stop()
                controller.destroy()
            }
        }
        activities.clear()
        services.values.forEach { runCatching { it.onDestroy() } }
        services.clear()
        runCatching { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    }

    /** The page OriginActivity shows in its fragment container, if any. */
    fun currentPage(): androidx.fragment.app.Fragment? =
        (resumed as? FragmentActivity)?.supportFragmentManager?.findFragmentById(R.id.fragment_container)

    companion object {
        const val STEP_MS = 20L

        /** The visible texts of a view tree, in order. */
        fun texts(view: View?): List<String> {
            val out = mutableListOf<String>()
            fun walk(v: View) {
                if (v.visibility != View.VISIBLE) return
                if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            view?.let { walk(it) }
            return out
        }
    }
}
