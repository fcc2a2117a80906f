package com.dalbedex.android_tv.presentation

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import timber.log.Timber

/**
 * Tracks application lifecycle state at process level.
 *
 * This is the simplest reliable way to know whether the app is in foreground across all activities.
 */
object AppLifecycleTracker : DefaultLifecycleObserver {

    private const val TAG = "AppLifecycleTracker"

    /**
     * Foreground flag.
     */
    private var isForeground: Boolean = false

    /**
     * Runs on first access to the object and must happen on the main thread. The flag stays false
     * until the process reaches started.
     */
    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Called when ProcessLifecycleOwner enters started state.
     */
    override fun onStart(owner: LifecycleOwner) {
        Timber.tag(TAG).v("onStart() called with: owner = $owner")
        super.onStart(owner)
        isForeground = true
    }

    /**
     * Called when ProcessLifecycleOwner enters stopped state.
     */
    override fun onStop(owner: LifecycleOwner) {
        Timber.tag(TAG).v("onStop() called with: owner = $owner")
        super.onStop(owner)
        // ProcessLifecycleOwner sends stop with a short delay after the last activity stops.
        isForeground = false
    }

    /**
     * Returns true if app is currently in foreground.
     */
    fun isAppInForeground(): Boolean = isForeground
}
