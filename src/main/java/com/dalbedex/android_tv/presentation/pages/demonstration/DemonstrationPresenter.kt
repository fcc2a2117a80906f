/*
 * Drives playlist playback for the demonstration screen. It picks either the scheduled playlist,
 * stored as JSON in shared preferences, or the assigned playlist held by PlaylistItemsManager,
 * turns its items into position-sorted playback items, records Playing status and hands the items
 * to the bound view. After bind registers the presenter as a listener, changes to certain
 * preference keys act as commands: step forward or back, restart the running playlist, or leave
 * for the waiting page. The view must be set before start, because setPlaylistToPlay returns
 * without playing while view is null. It also turns screen bitmaps into base64 snapshots and
 * refreshes the token on IO.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbedex.android_tv.JSONActions
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.models.toLogPrint
import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItem
import com.dalbedex.android_tv.client.saLogic.playListPlayer.toPlaybackItem
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.SyncService
import com.dalbedex.android_tv.client.services.singletones.playlistManager.PlaylistItemsManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.viewModels.machineViewModel.MachineSynchPackage
import com.dalbedex.android_tv.common.SnapshotHolder
import com.dalbedex.android_tv.domain.repository.AppPages
import com.dalbedex.android_tv.domain.repository.IAppUserFlow
import com.dalbedex.android_tv.presentation.components.browser.CustomWebView
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import com.dalbedex.android_tv.utils.extentions.toPNGBase64Quality100String
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class DemonstrationPresenter(
    private val appUserFlow:IAppUserFlow
) : DemonstrationContract.Presenter,SharedPreferencesManager.ValueChangeListener  {
    override var customWebView: CustomWebView? = null
    /**
     * The playlist last handed to the view; null until one is played or after resetPlaylist.
     * onValueChanged compares its id to the assigned playlist's id so that only changes to the
     * running playlist restart playback.
     */
    private var playlist: Playlist? = null
    override var view: DemonstrationContract.View? = null
    /**
     * Playback items of playlist, sorted by position; setPlaylistToPlay and resetPlaylist always
     * change this together with playlist.
     */
    private var items: List<PlaybackItem> = listOf()
    /**
     * Main-thread scope, used only by updatePreference to write back the reset values of flags.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    companion object{
        private const val BACK = "back"
        private const val IS_ONE_TIME_LEAD_PLAYLIST = "isOneTimeLeadPlaylist"
        private const val IS_ONE_TIME_NON_LEAD_PLAYLIST = "isOneTimeNonLeadPlaylist"
        private const val NEXT = "next"
        private const val TAG = "DemonstrationPresenter"
    }


    /**
     * Returns early when a playlist and its items are already loaded, so a repeated start does not
     * reload playback; otherwise it calls retrievePlaylist with the interface's default argument.
     */
    override suspend fun start() {
        Timber.tag(TAG).i("start() called. Playlist = $playlist. Items = $items")
        if(items.isNotEmpty() && playlist != null){
            return
        }
        retrievePlaylist()
    }

    override fun bind(view: DemonstrationContract.View) {
        super.bind(view)
        // This key list must match the one in unBind, or a registration would outlive the bound
        // view.
        SharedPreferencesManager.trackValuesChanges(arrayOf(
            "isAssignedPlaylist",
            "screen_content_status",
            NEXT, BACK, IS_ONE_TIME_NON_LEAD_PLAYLIST, IS_ONE_TIME_LEAD_PLAYLIST
        ),this)
    }

    private fun setPlaylistToPlay(
        playList: Playlist,
        ignoreSame: Boolean = false
    ) {
        Timber.i("setPlaylistToPlay() called with: playList = ${playList.toLogPrint()}")
        Timber.tag("Transition").i("setPlaylistToPlay() called with: transitionEffect = ${playList.transitionEffect}")
        // With no view there is nothing to play into, so the playlist fields stay unchanged and a
        // later start tries again.
        val v = view ?: return
        if (playList.playlistItems.isEmpty()) {
            Timber.w("Was set to play empty playlist")
            return
        }
        // The same playlist with unchanged items is not restarted unless forced
        if (playList == playlist && playList.playlistItems == playlist?.playlistItems && !ignoreSame) {
            return
        }
        playlist = playList
        // Sorted ascending by position, so items with positions 3, 1, 2 play in the order 1, 2, 3.
        items = playList.playlistItems.map { it.toPlaybackItem() }.sortedBy { it.position }

         // If this write is reported back through onValueChanged, nothing happens there, since
         // only a Waiting status acts.
         SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Playing)
         SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Playing)
         SharedPreferencesManager.saveIsPlaylistStartDelayed(false)
         SharedPreferencesManager.savePlayingPlaylistTitle(playList.playlistTitle)

        v.setItemsToPlay(items, playList.transitionEffect, playList.fitToVideoSize)
    }

    /**
     * The schedule flag takes priority. forceStopCurrentPlaylist only applies when no schedule is
     * playing, and the assigned playlist is only used when neither of those applies.
     */
    override suspend fun retrievePlaylist(forceStopCurrentPlaylist: Boolean) {
        Timber.tag(TAG).i("retrievePlaylist()")


        withContext(Dispatchers.Main){
            val playSchedulePlaylist: Boolean = SharedPreferencesManager.isSchedulePlaying
            val assignedPlaylist = PlaylistItemsManager.assignedPlaylistsData
            Timber.tag(TAG).i("playSchedulePlaylist=$playSchedulePlaylist")
            Timber.tag(TAG).i("assignedPlaylist=${assignedPlaylist?.playlistTitle}")
            Timber.tag(TAG).i("forceStopCurrentPlaylist=$forceStopCurrentPlaylist")

            if (playSchedulePlaylist) {
                val sharedSchedulePlaylist = SharedPreferencesManager.getValue("SchedulePlayList")
                // An empty stored value means no schedule was saved, so the view gets an error
                // instead of a parse attempt.
                if (sharedSchedulePlaylist.isEmpty()) {

                    Timber.tag(TAG).e("sharedSchedulePlaylist is empty")
                   view?.handleError("Can't start schedule playlist on this device! sharedSchedulePlaylist is null")
                    return@withContext

                }

                val syncService = SyncService as JSONActions<MachineSynchPackage>
                val gson = Gson()
                // Gson throws JsonSyntaxException on malformed JSON, and this call does not catch
                // it.
                val schedulePlayList: Schedule =
                    gson.fromJson(
                        sharedSchedulePlaylist,
                        object : TypeToken<Schedule>() {}.type
                    )

                // ignoreSame is false, so a schedule whose playlist and items are unchanged does
                // not restart playback.
                setPlaylistToPlay(schedulePlayList.playlist, false)
                return@withContext
            } else {
                if (forceStopCurrentPlaylist) {
                    // Both statuses become Waiting and the playlist fields are left as they are.
                    // If this change reaches onValueChanged, it closes the page and moves to the
                    // waiting page.
                    SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Waiting)
                    SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Waiting)
                    return@withContext
                }

                if (assignedPlaylist == null) {
                    view?.handleError("Can't start playlist on this device! playlist is null")
                    return@withContext
                }

                setPlaylistToPlay(assignedPlaylist, false)
                return@withContext
            }

        }


    }


    override fun stopCurrentPlaylist() {
        Timber.tag(TAG).v("stopCurrentPlaylist() called")
        val status = SharedPreferencesManager.screenContentStatus
        // Only a Playing status stops the view; any other status leaves the view untouched.
        if(status == ScreenContentStatus.Playing){
            view?.stopPlayback()
        }
    }

    /**
     * Each key is checked on its own. A flag only acts on a value that parses as true, so the
     * "false" written back by updatePreference is ignored when it arrives here.
     */
    override fun onValueChanged(key: String, newValue: String) {
        Timber.tag(TAG).v("onValueChanged() called with: key = $key, newValue = $newValue")
        if(key == "isAssignedPlaylist" && newValue.toBoolean()){
            val assPlaylist = PlaylistItemsManager.assignedPlaylistsData
            // A newly assigned playlist with a different id is not started here. With ignoreSame
            // false, the playlist restarts only if its items differ from the running ones.
            if(assPlaylist != null && playlist != null && assPlaylist.id == playlist?.id) {
                    setPlaylistToPlay(assPlaylist, false)
            }
        }
        if(key == "screen_content_status") {
            when (ScreenContentStatus.fromName(newValue)) {
                ScreenContentStatus.Waiting -> {
                    view?.closeDemonstration()
                    appUserFlow.movedTo(AppPages.Waiting)
                }
                else -> {

                }
            }
        }

        if(NEXT == key){
            if(newValue.toBoolean()) {
                view?.toNext()
                // Resetting the flag to false lets the next write of true count as a change and
                // step again.
                updatePreference(NEXT, false)
            }
        }

        if(BACK == key){
            if(newValue.toBoolean()) {
                view?.toPrev()
                updatePreference(BACK, false)
            }
        }

        if(IS_ONE_TIME_NON_LEAD_PLAYLIST == key){
            if(newValue.toBoolean()) {
                val assPlaylist = PlaylistItemsManager.assignedPlaylistsData
                if(assPlaylist != null && playlist != null && assPlaylist.id == playlist?.id) {
                    // ignoreSame is true, so the running playlist restarts even if it and its
                    // items are unchanged.
                    setPlaylistToPlay(assPlaylist, true)
                }
            }
        }
        if(IS_ONE_TIME_LEAD_PLAYLIST == key){
            if(newValue.toBoolean()) {
                val assPlaylist = PlaylistItemsManager.assignedPlaylistsData
                if(assPlaylist != null && playlist != null && assPlaylist.id == playlist?.id) {
                    setPlaylistToPlay(assPlaylist, true)
                }
            }
        }
    }

    /**
     * Target size comes from preferences. An empty or non-numeric value, such as "abc", falls back
     * to SNAPSHOT_QUALITY for that side.
     */
    override suspend fun onScreenBitmapChanged(bitmap: Bitmap?) {
        Timber.v("onScreenBitmapChanged() called with: bitmap = ${bitmap!=null}")
        if (bitmap != null) {
            withContext(Dispatchers.IO) {
                val height: Int = SharedPreferencesManager.getValue("ImageResolutionHeight")
                    .takeIf { it.isNotEmpty() }?.toIntOrNull() ?: OriginActivity.SNAPSHOT_QUALITY
                val width: Int = SharedPreferencesManager.getValue("ImageResolutionWidth")
                    .takeIf { it.isNotEmpty() }
                    ?.toIntOrNull() ?: OriginActivity.SNAPSHOT_QUALITY
                Timber.tag(TAG).i("onScreenBitmapChanged() height = $height, width = $width")
                try {
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
                    val base64String = scaledBitmap.toPNGBase64Quality100String()
                    SnapshotHolder.addImage(base64String)
                    // Both the scaled bitmap and the passed-in bitmap are recycled, so the caller
                    // must not draw the original afterwards. After an OutOfMemoryError neither is
                    // recycled.
                    scaledBitmap.recycle()
                    bitmap.recycle()
                } catch (e: OutOfMemoryError) {
                    Timber.e("Failed to process bitmap due to insufficient memory")
                }
            }
        }
    }

    override fun updateToken() {
        Timber.tag(TAG).i("updateToken()")
        // Runs on a fresh IO scope that is not kept, so the call returns at once and nothing waits
        // for the result.
        CoroutineScope(Dispatchers.IO).launch {
            ServerInteractionProvider.updateToken()
        }
    }


    override fun unBind() {
        SharedPreferencesManager.removeValuesChangeListener(
            arrayOf(
            "isAssignedPlaylist",
            "screen_content_status",
            NEXT, BACK, IS_ONE_TIME_NON_LEAD_PLAYLIST, IS_ONE_TIME_LEAD_PLAYLIST
        ),
            this)
        // Listeners are removed before super.unBind, using the same keys that bind registered.
        super.unBind()
    }

    /**
     * Clearing both fields makes the next start load a playlist again instead of returning early.
     */
    override fun resetPlaylist() {
        playlist = null
        items = listOf()
    }

    /**
     * The value is stored as the string "true" or "false", matching the toBoolean checks in
     * onValueChanged. The write is launched and not awaited.
     */
    private fun updatePreference(key: String, value: Boolean) {
        coroutineScope.launch {
            SharedPreferencesManager.saveValue(key, value.toString())
        }
    }

}
