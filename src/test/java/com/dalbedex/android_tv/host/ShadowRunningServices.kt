package com.dalbedex.android_tv.host

import android.app.ActivityManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager

/**
 * Android lists a service among the app's running services as soon as startService returns; the host starts it
 * on its next step. This lists the services the host runs and those the app asked for that wait for it.
 */
@Implements(ActivityManager::class)
class ShadowRunningServices : ShadowActivityManager() {
    /**
     * Adds an entry for each started service whose intent names a component; an intent without one
     * names no service and is left out. Services the host already runs stay in the list.
     */
    @Implementation
    override fun getRunningServices(maxNum: Int): List<ActivityManager.RunningServiceInfo> =
        super.getRunningServices(maxNum) + shadowOf(RuntimeEnvironment.getApplication()).allStartedServices
            .mapNotNull { intent -> intent.component?.let { ActivityManager.RunningServiceInfo().apply { service = it } } }
}
