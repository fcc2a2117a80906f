/*
 * Logs each activity lifecycle callback at verbose level through Timber, printing the activity and
 * any bundle argument. Creation alone also routes through setCurrentActivity, which logs a second
 * line.
 */
package com.dalbedex.android_tv.presentation

import android.app.Activity
import android.app.Application
import android.os.Bundle

import timber.log.Timber

// Kritik Note: Activity yaşam döngüsü logları için gözlemci.
class ActivityLifecycleObserver : Application.ActivityLifecycleCallbacks {

    /**
     * The bundle is null on a fresh launch and non-null when the activity is re-created from saved
     * state.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Timber.v("onActivityCreated() called with: activity = $activity, savedInstanceState = $savedInstanceState")
        setCurrentActivity(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        Timber.v("onActivityStarted() called with: activity = $activity")
    }

    override fun onActivityResumed(activity: Activity) {
        Timber.v("onActivityResumed() called with: activity = $activity")
    }

    override fun onActivityPaused(activity: Activity) {
        Timber.v("onActivityPaused() called with: activity = $activity")
    }

    override fun onActivityStopped(activity: Activity) {
        Timber.v("onActivityStopped() called with: activity = $activity")
    }

    /**
     * The class holds no activity references, so nothing needs releasing when an activity is
     * destroyed.
     */
    override fun onActivityDestroyed(activity: Activity) {
        Timber.v("onActivityDestroyed() called with: activity = $activity")
    }

    /**
     * Only reads outState for logging and adds nothing, so saved state is unaffected.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Timber.v("onActivitySaveInstanceState() called with: activity = $activity, outState = $outState")
    }

    private fun setCurrentActivity(activity: Activity) {
        Timber.v("setCurrentActivity() called with: activity = $activity")
    }
}
