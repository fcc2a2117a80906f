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
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.startup.AppInitializer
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
    /**
     * Set only by the lifecycle callbacks, so it follows what the activities actually did.
     */
    var resumed: Activity? = null
        private set
    /**
     * One instance per service class, as Android keeps; later starts reach it through
     * onStartCommand.
     */
    private val services = mutableMapOf<String, Service>()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    /**
     * The last lifecycle state each activity reported. open() and end() use it to decide which
     * transitions are still due.
     */
    private val states = mutableMapOf<Activity, Lifecycle.State>()

    init {
        // A device always has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e5c0de0a7b1e5")
        // Each test is a new process, so androidx.startup runs the manifest's initializers again and ProcessLifecycleOwner
        // watches this application's activities, not those of the test before.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Android creates the manifest's content providers when the process starts; Robolectric leaves them out
        // (PicassoProvider gives Picasso.get() its context, InitializationProvider starts ProcessLifecycleOwner).
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { resumed = activity; states[activity] = Lifecycle.State.RESUMED }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { states[activity] = Lifecycle.State.CREATED }
            override fun onActivityStarted(activity: Activity) { states[activity] = Lifecycle.State.STARTED }
            override fun onActivityPaused(activity: Activity) {
                // Only the activity in front clears it, so a late pause of another activity leaves
                // the front one in place.
                if (resumed === activity) resumed = null
                states[activity] = Lifecycle.State.STARTED
            }
            override fun onActivityStopped(activity: Activity) { states[activity] = Lifecycle.State.CREATED }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (resumed === activity) resumed = null
                states[activity] = Lifecycle.State.DESTROYED
            }
        })
    }

    fun <T : Activity> launch(activity: Class<T>, intent: Intent? = null): T {
        @Suppress("UNCHECKED_CAST")
        return open(activity, intent).get() as T
    }

    /** The activities that are not destroyed, oldest first. */
    fun alive(): List<Activity> = activities.map { it.get() }.filter { !it.isDestroyed }

    /**
     * Opens [activity] in front, as Android does: the activities below are paused, then stopped once it is shown, and
     * destroyed with FLAG_ACTIVITY_CLEAR_TASK. A singleTask activity that is alive takes the intent instead, and the
     * activities above it are destroyed.
     */
    private fun open(activity: Class<out Activity>, intent: Intent?): ActivityController<out Activity> {
        val below = activities.filter { !it.get().isDestroyed }
        // Infix `and` binds tighter than `!=`, so this tests the CLEAR_TASK bit.
        val clear = (intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
        val launchMode = app.packageManager.getActivityInfo(ComponentName(app, activity), 0).launchMode
        // The newest live instance of the class takes the intent, and only for singleTask without
        // CLEAR_TASK.
        val taker = below.lastOrNull { it.get().javaClass == activity }
            ?.takeIf { !clear && launchMode == ActivityInfo.LAUNCH_SINGLE_TASK }
        if (taker != null) {
            // The activities above the taker are destroyed, topmost first.
            below.dropWhile { it !== taker }.drop(1).asReversed().forEach { end(it, Lifecycle.State.DESTROYED) }
            // Android delivers onNewIntent to a paused activity. A resumed taker is paused first,
            // and a stopped one is restarted to STARTED.
            if (states[taker.get()] == Lifecycle.State.RESUMED) taker.pause()
            if (states[taker.get()] == Lifecycle.State.CREATED) taker.restart()
            return taker.newIntent(intent).resume()
        }
        below.forEach { end(it, Lifecycle.State.STARTED) }
        // setup() creates, starts and resumes the new activity between the pause and the stop of
        // those below.
        val opened = Robolectric.buildActivity(activity, intent).setup().also { activities += it }
        below.forEach { end(it, if (clear) Lifecycle.State.DESTROYED else Lifecycle.State.CREATED) }
        return opened
    }

    /** Takes the activity of [controller] down to [state]: paused (STARTED), stopped (CREATED) or DESTROYED. */
    private fun end(controller: ActivityController<out Activity>, state: Lifecycle.State) {
        // An activity that never reported a state is left as it is.
        val current = states[controller.get()] ?: return
        if (current == Lifecycle.State.DESTROYED) return
        if (current == Lifecycle.State.RESUMED) controller.pause()
        // CREATED and DESTROYED both rank below STARTED, so either target stops an activity that
        // is still started.
        if (state < Lifecycle.State.STARTED && current >= Lifecycle.State.STARTED) controller.stop()
        if (state == Lifecycle.State.DESTROYED) controller.destroy()
    }

    /** Runs the host for [millis] of real time, advancing the main looper's clock alongside. */
    fun run(millis: Long, onTick: () -> Unit = {}) {
        // The time is cut to whole steps with at least one: run(50) takes two 20 ms steps, and
        // run(5) takes one.
        repeat((millis / STEP_MS).toInt().coerceAtLeast(1)) {
            // The real sleep lets other threads progress, and the looper's clock is advanced by
            // the same amount so delayed posts keep pace.
            Thread.sleep(STEP_MS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            serveRequests()
            onTick()
        }
    }

    /** Runs until [condition] holds or [millis] of real time pass; returns whether it held. */
    fun runUntil(millis: Long, condition: () -> Boolean): Boolean {
        // The condition is checked before each step and once after the last; below one step, only
        // that final check runs.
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
            // Queued activity starts are drained in order; an intent with no component names no
            // class to build and is skipped.
            val intent = shadowApp.nextStartedActivity ?: break
            val component = intent.component ?: continue
            @Suppress("UNCHECKED_CAST")
            open(Class.forName(component.className) as Class<out Activity>, intent)
        }
        // An activity that called finish() is paused, stopped and destroyed.
        activities.filter { it.get().isFinishing }.forEach { end(it, Lifecycle.State.DESTROYED) }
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
        // Iterates over a copy, since cancel and setRepeating change the scheduled list.
        for (alarm in alarmManager.scheduledAlarms.toList()) {
            val due = when (alarm.type) {
                AlarmManager.ELAPSED_REALTIME, AlarmManager.ELAPSED_REALTIME_WAKEUP -> alarm.triggerAtMs <= elapsed
                else -> alarm.triggerAtMs <= now
            }
            if (!due) continue
            alarm.operation?.let {
                // Cancelled before sending, so an alarm the app sets again with the same
                // PendingIntent while handling this one is kept.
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
        // Newest first, as a task unwinds; one failing teardown does not keep the rest from
        // ending.
        activities.asReversed().forEach { runCatching { end(it, Lifecycle.State.DESTROYED) } }
        activities.clear()
        services.values.forEach { runCatching { it.onDestroy() } }
        services.clear()
        runCatching { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    }

    /** The page OriginActivity shows in its fragment container, if any. */
    fun currentPage(): androidx.fragment.app.Fragment? =
        (resumed as? FragmentActivity)?.supportFragmentManager?.findFragmentById(R.id.fragment_container)

    companion object {
        // The host's time step: looper time and real time both advance 20 ms per tick.
        const val STEP_MS = 20L

        /** The visible texts of a view tree, in order. */
        fun texts(view: View?): List<String> {
            val out = mutableListOf<String>()
            fun walk(v: View) {
                // A view that is not VISIBLE hides its whole subtree.
                if (v.visibility != View.VISIBLE) return
                if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            view?.let { walk(it) }
            return out
        }
    }
}
