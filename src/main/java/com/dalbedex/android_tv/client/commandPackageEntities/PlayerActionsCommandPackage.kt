/*
 * Carries out a remote player command that Gson decodes into this object and applies it to the
 * device's playback state. Action turns the numeric handling type into a PlayerType and hands off
 * to one private handler per type. The skip and one-time handlers only write boolean flags through
 * SharedPreferencesManager, while start, delayed start and stop go to PlaybackStateCoordinator.
 * All of this work is launched on the instance's own coroutine scope and not awaited, so Action
 * returns before the preference or playback change has happened.
 */
package com.dalbedex.android_tv.client.commandPackageEntities

import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.domain.playback.PlaybackStateCoordinator
import com.dalbedex.android_tv.observers.ReconcilePlaylistPlaybackEvent
import com.dalbedex.android_tv.realTimeInteraction.IPlayerActionsCommandPackage
import com.dalbedex.android_tv.realTimeInteraction.enumerations.PlayerType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class PlayerActionsCommandPackage: IPlayerActionsCommandPackage {
    
    @SerializedName("ScreenId") override var screenId: String? = null
    @SerializedName("Playlist") override var playlist: Playlist? = null
    /**
     * Matched against PlayerType.value in Action. The default 0 is kept when the JSON has no
     * PlayerHandlingType key.
     */
    @SerializedName("PlayerHandlingType") override var playerHandlingType: Int = 0
    /**
     * Action's first log line reads both lateinit strings, so decoding must set them before Action
     * runs or that call throws.
     */
    @SerializedName("NotifyIconTitle") override lateinit var notifyIconTitle: String
    @SerializedName("NotifyIconText") override lateinit var notifyIconText: String
    
    private var TAG = "onEvent_Action"
    
    /**
     * A Main-dispatcher scope that every handler shares. Handlers that need IO switch dispatcher
     * on each launch.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
        
    // Helper-Funktion zum Aktualisieren von Preferences
    private fun updatePreference(key: String, value: Boolean) {
        coroutineScope.launch {
            SharedPreferencesManager.saveValue(key, value.toString())
        }
    }
    
    /**
     * Returns true for every known type once its handler has been started. A code that matches no
     * PlayerType value throws IllegalArgumentException before any handler runs.
     */
    override suspend fun Action(): Boolean {
        
        Timber.v("onEvent_Action $notifyIconText $notifyIconTitle")
        
        val playerType = PlayerType.values().firstOrNull { it.value == playerHandlingType }
        
        Timber.v("onEvent_Action ${playerType?.name} ${playlist?.playlistTitle}")
        
        if (playerType == null) {
            throw IllegalArgumentException("Unknown playlist handling type")
        }
        
        when (playerType) {
            PlayerType.Forwards -> onForwards()
            
            PlayerType.Backwards -> onBackwards()
            
            PlayerType.Stop -> onStopping()
            
            PlayerType.Start -> onStarting()
            
            PlayerType.Refresh -> onRefresh()
            
            PlayerType.DelayedStart -> onDelayedStarting()
            
            PlayerType.OneTimeNonLead -> onOneTimeNonLead()
            
            PlayerType.OneTimeLead -> onOneTimeLead()
        }
        
        return true
    }
    
    private fun onForwards() {
        // Only sets "next" to "true"; this class never writes it back to false.
        updatePreference("next", true)
    }
    
    private fun onBackwards() {
        updatePreference("back", true)
    }
    
    private fun onStop() {
        coroutineScope.launch(Dispatchers.IO) {
            PlaybackStateCoordinator.stopManual()
        }
    }
    
    private fun onDelayedStarting() {
        Timber.tag(TAG).i("onDelayedStarting()")
        // playlist may be null here; it is passed through unchecked, unlike in onStarting.
        coroutineScope.launch(Dispatchers.IO) {
            PlaybackStateCoordinator.prepareDelayedStart(playlist)
        }
    }
    
    
    /**
     * Marks the playlist as the one-time lead only while content is playing. When the status is
     * Playing, it sets isOneTimeLeadPlaylist and clears isOneTimeNonLeadPlaylist. Any other status
     * just clears isOneTimeLeadPlaylist.
     */
    private fun onOneTimeLead() {
        Timber.tag(TAG).i("onOneTimeLead()")
        
        val screenContentStatus = SharedPreferencesManager.getScreenContentStatus()
        val isAnyContentPlaying =   screenContentStatus == ScreenContentStatus.Playing
        
        if (isAnyContentPlaying) {
            updatePreference("isOneTimeNonLeadPlaylist", false)
            updatePreference("isOneTimeLeadPlaylist", true)
        } else {
            updatePreference("isOneTimeLeadPlaylist", false)
        }
    }

    /**
     * Mirrors onOneTimeLead with the two flags swapped.
     */
    private fun onOneTimeNonLead() {
        
        Timber.tag(TAG).i("onOneTimeNonLead()")
        
        val screenContentStatus = SharedPreferencesManager.getScreenContentStatus()
        val isAnyContentPlaying =  screenContentStatus == ScreenContentStatus.Playing
        
        if (isAnyContentPlaying) {
            updatePreference("isOneTimeLeadPlaylist", false)
            updatePreference("isOneTimeNonLeadPlaylist", true)
        } else {
            updatePreference("isOneTimeNonLeadPlaylist", false)
        }
    }

    private fun onRefresh() {
    }

    private fun onStarting() {
        Timber.tag(TAG).i("onStarting()")

        // Copied to a local so the null check holds inside the coroutine even if the playlist
        // property is reassigned before it runs.
        val currentPlaylist = playlist
        if (currentPlaylist == null) {
            TestLog.w("PlayerActionsCommandPackage.onStarting skipped: Playlist is null")
        } else {
            // Runs on Main without a dispatcher switch, so the reconcile event is posted only
            // after startManual has returned.
            coroutineScope.launch {
                PlaybackStateCoordinator.startManual(currentPlaylist)
                // A playback page already showing another playlist takes the new one from the preferences.
                EventBus.getDefault().post(ReconcilePlaylistPlaybackEvent())
            }
        }
    }

    /**
     * Launches stopManual on the Main dispatcher, unlike the delayed start, which runs on IO.
     */
    private fun onStopping() {
        Timber.tag(TAG).i("onStopping()")
        coroutineScope.launch {
            PlaybackStateCoordinator.stopManual()
        }
    }
    
}
