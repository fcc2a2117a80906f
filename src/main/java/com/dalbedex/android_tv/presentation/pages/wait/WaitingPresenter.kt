/*
 * Drives the waiting screen shown before playback: it fills the view from the stored playlist and
 * content status, copies download-progress flows from ServerInteractionProvider into the view's
 * text fields and horizontal progress bar, and reacts to stored preference changes by updating
 * progress, starting playback or returning the view to ready. bind must run before any change can
 * arrive, because it registers this presenter as the listener for four preference keys, and unBind
 * removes the same four. Each observer launches in its own main-dispatcher scope, so view updates
 * run on the main thread.
 */
package com.dalbedex.android_tv.presentation.pages.wait

import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.PlaylistItem
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.singletones.playlistManager.PlaylistItemsManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.domain.repository.AppPages
import com.dalbedex.android_tv.domain.repository.IAppUserFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class WaitingPresenter(
    private val appUserFlow: IAppUserFlow
) : WaitingContract.Presenter, SharedPreferencesManager.ValueChangeListener {

    /**
     * Null while unbound; every view call uses a safe call, so updates that arrive then are
     * dropped.
     */
    override var view: WaitingContract.View? = null
    /**
     * Filled only by start; the helper methods below read the items again on their own.
     */
    private var playlistItems: List<PlaylistItem>? = null
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    override fun bind(view: WaitingContract.View) {
        super.bind(view)
        SharedPreferencesManager.trackValuesChanges(
            arrayOf(
                "isAssignedPlaylist",
                "idAssignedPlaylist",
                "is_pending",
                "screen_content_status",
            ),
            this
        )
    }

    /**
     * With a null or empty list the view is left as it is.
     */
    override suspend fun start() {
        playlistItems = PlaylistItemsManager.getPlaylistItemsData()
        if (!playlistItems.isNullOrEmpty()) {
            handlePlaylistTitle()
        }
    }

    private fun handlePlaylistTitle() {
        val playlistTitle = getPlaylistTitle()
        val playlistItemsNumber = getPlaylistItemsAmount()
        val playlistSize = getPlaylistSize()
        val screenContentStatus = SharedPreferencesManager.getScreenContentStatus()

        // Uploading shows the progress area with title, item count and size; any other status
        // shows the title as complete.
        if (screenContentStatus == ScreenContentStatus.Uploading) {
            view?.setProgressVisibility(true)
            view?.setPlaylistTitleInProcess(playlistTitle, playlistItemsNumber, playlistSize)
        } else view?.onCompleteLoading(playlistTitle)
    }

    /**
     * Returns once the collector is launched; each emitted count is then written to the view as
     * text.
     */
    override suspend fun observeDownloadedFilesNumber() {
        CoroutineScope(Dispatchers.Main).launch {
            ServerInteractionProvider.getDownloadedFilesCount().collect { downloadedFilesNum ->
                view?.playListItemsInstalledView?.text = downloadedFilesNum.toString()
            }
        }
    }

    override suspend fun observeTotalPlaylistSize() {
        CoroutineScope(Dispatchers.Main).launch {
            ServerInteractionProvider.getTotalPlaylistSize().collect { totalPlaylistSize ->
                view?.playListItemsSizeAmountView?.text = totalPlaylistSize.toString()
            }
        }
    }

    override suspend fun observeDownloadedFilesSize() {
        CoroutineScope(Dispatchers.Main).launch {
            ServerInteractionProvider.getTotalDownloadSize().collect { size ->
                val totalSizeInMB = getPlaylistSize()
                // One decimal place in the default locale, e.g. 12.345 becomes "12.3".
                val sizeInMB = String.format("%.1f", size)
                view?.playListItemsSizeInstalledView?.text = sizeInMB

                // Sizes within this margin of the total count as fully downloaded
                val epsilon = 0.04
                when {
                    // With a total of 120.0, a size of 119.97 reaches the 119.96 threshold and
                    // shows 100, while 60.0 shows 50. A total of 0 also takes this branch for any
                    // non-negative size, so the division below is never reached then.
                    size >= (totalSizeInMB - epsilon) -> {
                        view?.progressBarHorizontal?.progress = 100
                    }

                    else -> {
                        val progress = (size / totalSizeInMB.toDouble()) * 100.0
                        view?.progressBarHorizontal?.progress = progress.toInt()
                    }
                }
            }
        }
        // A separate collector forces a full bar once downloads are reported complete, whatever
        // the size ratio says.
        CoroutineScope(Dispatchers.Main).launch {
            ServerInteractionProvider.getFilesAlreadyDownloaded().collect { isDownloaded ->
                if (isDownloaded) view?.progressBarHorizontal?.progress = 100
            }
        }
    }

    /**
     * "is_pending" is tracked but has no branch here, so its changes are only logged.
     */
    override fun onValueChanged(key: String, newValue: String) {
        Timber.v("onValueChanged() called with: key = $key, newValue = $newValue")
        when (key) {
            "screen_content_status" -> {
                // Statuses other than these three are ignored.
                when (val status = ScreenContentStatus.fromName(newValue)) {
                    ScreenContentStatus.Uploading -> {
                        val playlistTitle: String = getPlaylistTitle()
                        val playlistItemsNumber: Int = getPlaylistItemsAmount()
                        val playlistSize: Double = getPlaylistSize()
                        view?.setPlaylistTitleInProcess(
                            playlistTitle,
                            playlistItemsNumber,
                            playlistSize
                        )
                        view?.setProgressVisibility(true)
                    }

                    ScreenContentStatus.Playing -> {
                        Timber.tag(TAG).d("onValueChanged() called isPlaying: value = $newValue")
                        view?.startPlaying()
                        // Starting playback also moves the app flow to the Demonstration page.
                        appUserFlow.movedTo(AppPages.Demonstration)
                    }

                    ScreenContentStatus.Waiting -> view?.setProgressVisibility(false)
                    else -> {}
                }
            }

            "isAssignedPlaylist" -> {
                val playlist: Playlist? = PlaylistItemsManager.getAssignedPlaylistsData()
                val isAssigned: Boolean = newValue.toBoolean()
                // Acts only when the flag turns true and an assigned playlist is stored.
                if (isAssigned && playlist != null) {
                    view?.onCompleteLoading(playlist.playlistTitle.toString())
                    val isDelayedStart: Boolean = SharedPreferencesManager.getIsPlaylistStartDelayed()
                    if (isDelayedStart) {
                        view?.startPlaying()
                        appUserFlow.movedTo(AppPages.Demonstration)
                    }
                    // Resets the stored flag; if that write is reported back here, its value is
                    // false and this branch is skipped.
                    SharedPreferencesManager.saveIsPlaylistAssigned(false)
                }
            }

            "idAssignedPlaylist" -> {
                // A blank id means no playlist is assigned, so the view is returned to its ready
                // state.
                if (newValue.isBlank()) view?.onReady()
            }
        }
    }

    private fun getPlaylistTitle(): String {
        val assignedPlaylists: Playlist? = PlaylistItemsManager.getAssignedPlaylistsData()
        // An empty title stands for no assigned playlist.
        return if (assignedPlaylists == null) "" else assignedPlaylists.playlistTitle.toString()
    }

    private fun getPlaylistItemsAmount(): Int {
        val playlistItems: List<PlaylistItem>? = PlaylistItemsManager.getPlaylistItemsData()
        return playlistItems?.size ?: 0
    }

    private fun getPlaylistSize(): Double {
        // Takes the flow's current value without collecting it.
        return ServerInteractionProvider.getTotalPlaylistSize().value
    }

    override fun unBind() {
        // Must list the same keys as bind so that every registration is removed.
        SharedPreferencesManager.removeValuesChangeListener(
            arrayOf(
                "isAssignedPlaylist",
                "idAssignedPlaylist",
                "is_pending",
                "screen_content_status"
            ),
            this
        )
        super.unBind()
    }

    override fun updateToken() {
        Timber.tag(TAG).i("updateToken()")
        // Runs on the IO dispatcher and is not awaited, so this method returns before the token is
        // updated.
        CoroutineScope(Dispatchers.IO).launch {
            ServerInteractionProvider.updateToken()
        }
    }

    companion object {
        private const val TAG = "WaitingPresenter"
    }
}
