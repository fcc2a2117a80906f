package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.observers.ReconcilePlaylistPlaybackEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

// Values of the "is_screen_playing" preference and of the player status sent with a sync request.
const val PLAY_STATUS_PLAYING = "Playing"
const val PLAY_STATUS_IDLE = "Idle"

object PlaylistService {
    private const val TAG = "PlaylistService"

    /**
     * Restarts playback whose files are already on disk: the player reconciles with the playlist
     * the preferences call for.
     */
    fun startPlaylistServer(seed: Playlist, triggerSource: String) {
        Timber.tag(TAG).i("startPlaylistServer playlistId=%s trigger=%s", seed.id, triggerSource)
        // The seed is only logged. The player takes the playlist from the preferences, not from
        // the seed.
        EventBus.getDefault().post(ReconcilePlaylistPlaybackEvent())
    }
}
