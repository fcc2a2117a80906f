/*
 * Opens the wait, YouTube and playlist screens from the application context rather than from an
 * activity. Every call adds FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
 * activity outside an activity context. The extra keys "isFirstLaunchApp" and "url" must match the
 * names the target activities read. App.appContext must be set before any call, or the !! throws.
 */
package com.dalbedex.android_tv.common.navigationHelper

import android.content.Intent
import com.dalbedex.android_tv.App
import com.dalbedex.android_tv.PlayListItemActivity
import com.dalbedex.android_tv.WaitActivity
import com.dalbedex.android_tv.youtube.YouTubeActivity

object NavigationHelper {

    fun navigateToWaitPage(isFirstLaunchApp : Boolean = true) {
        var intent = Intent(App.appContext, WaitActivity::class.java)
        intent.putExtra("isFirstLaunchApp", isFirstLaunchApp)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.appContext!!.startActivity(intent)
    }

    fun navigateToYouTubePage(url : String)
    {
        var intent = Intent(App.appContext, YouTubeActivity::class.java)
        intent.putExtra("url",url)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.appContext!!.startActivity(intent)
    }

    fun navigateToPlayListPage()
    {
        var intent = Intent(App.appContext, PlayListItemActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.appContext!!.startActivity(intent)
    }
}
