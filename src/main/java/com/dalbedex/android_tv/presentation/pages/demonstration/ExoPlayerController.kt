/*
 * Wraps one Media3 ExoPlayer that initialize creates, binds to a PlayerView and releases when the
 * owner's lifecycle is destroyed. The internal listener turns player callbacks into PlayerEvent
 * values, which a main-dispatcher scope emits on the events flow. On STATE_READY the item's
 * request-metadata extras supply size, duration and the fit flag, and a position message is set at
 * that duration to pause and emit Ended. The endedEmitted flag is reset on READY and on item
 * transition, and it keeps the message and STATE_ENDED from both emitting. Call initialize before
 * playMediaItem or playMediaItems, or they emit an Error event instead.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.content.Context
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * PlayerController implementation backed by ExoPlayer/Media3.
 *
 * This encapsulates all ExoPlayer-specific logic, including:
 * - Creating and configuring the player
 * - Handling playback listeners and emitting domain PlayerEvents via SharedFlow
 * - Scheduling end-of-video position messages
 */
@OptIn(UnstableApi::class)
class ExoPlayerController(private val context: Context) : PlayerController {
    /**
     * Null before initialize and after release, and every control method uses a safe call, so
     * those methods do nothing then.
     */
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * replay = 1 lets a collector that starts late still receive the last event, such as a Ready
     * sent before the page began collecting. With no extra buffer and DROP_OLDEST, emit never
     * suspends, and a newer event replaces the replayed one.
     */
    private val _events = MutableSharedFlow<PlayerEvent>(
        replay = 1,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val events: SharedFlow<PlayerEvent> = _events

    // Coroutine scope bound to the class
    private val scope = CoroutineScope(Dispatchers.Main)

    // The end message of a clip no longer than its item's duration is delivered at the clip's end, beside
    // STATE_ENDED: the item's Ended goes out once, so the page does not step over the next item.
    private var endedEmitted = false

    /**
     * The flag is set before the coroutine launches, so a second call returns at once even when
     * the first emit has not run yet.
     */
    private fun emitEnded() {
        if (endedEmitted) return
        endedEmitted = true
        scope.launch { _events.emit(PlayerEvent.Ended) }
    }

    private val internalListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_IDLE -> {
                    Timber.d("onPlaybackStateChanged: STATE_IDLE")
                }
                Player.STATE_BUFFERING -> Timber.d("onPlaybackStateChanged: STATE_BUFFERING")
                Player.STATE_READY -> {
                    endedEmitted = false
                    // Extract metadata and notify Ready
                    val mediaItem = player?.currentMediaItem
                    val extras = mediaItem?.requestMetadata?.extras
                    // Bundle.getInt returns 0 for an absent key, so width and height are null only
                    // when the item has no extras at all.
                    val videoHeight = extras?.getInt("video_height")
                    val videoWidth = extras?.getInt("video_width")
                    // Likewise getLong gives 0 for a missing key, so the duration is read only when
                    // the key is present and is null otherwise.
                    val videoDuration = extras?.takeIf { it.containsKey("video_duration") }?.getLong("video_duration")
                    // Comparing with true turns a null chain, with no item or no extras, into
                    // false.
                    val fitToScreen = mediaItem?.requestMetadata?.extras?.getBoolean("fit_to_screen") == true
                    scope.launch {
                        _events.emit(
                            PlayerEvent.Ready(
                                width = videoWidth,
                                height = videoHeight,
                                duration = videoDuration,
                                fitToScreen = fitToScreen
                            )
                        )
                    }

                    // Schedule an end-of-video message
                    Timber.tag("DURATION").d("Sending message on duration: $videoDuration")
                    // A null duration or -1 schedules nothing. Any other value is a position in
                    // milliseconds: with 5000 on a ten-second file, playback pauses at 5 s and
                    // Ended is sent without STATE_ENDED ever arriving.
                    if (videoDuration != null && videoDuration != -1L) {
                        try {
                            // The message runs on the main looper, so pause and emitEnded touch
                            // the player and the flag on the same thread as the listener
                            // callbacks.
                            player?.createMessage { _, _ ->
                                // End-of-video callback: pause playback and emit Ended
                                pause()
                                emitEnded()
                            }?.setLooper(Looper.getMainLooper())
                                ?.setPosition(videoDuration)
                                ?.send()
                        } catch (t: Throwable) {
                            // A failure here is only logged, and Ended then comes only from
                            // STATE_ENDED.
                            Timber.w(t, "Failed to schedule position message")
                        }
                    }
                }
                Player.STATE_ENDED -> {
                    // The natural end also emits Ended, unless the item's end message already did.
                    emitEnded()
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // The error code and message are flattened into the text of the Error event.
            val message = "Video player error: code${error.errorCode}, message: ${error.message}"
            scope.launch { _events.emit(PlayerEvent.Error(message)) }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Resetting the flag lets the new item emit its own Ended. Its fit flag goes out here,
            // before its READY arrives.
            endedEmitted = false
            val fitToScreen = mediaItem?.requestMetadata?.extras?.getBoolean("fit_to_screen") == true
            scope.launch {
                _events.emit(
                    PlayerEvent.MediaItemTransition(
                        mediaId = mediaItem?.mediaId,
                        fitToScreen = fitToScreen
                    )
                )
            }
        }
    }

    override fun initialize(owner: LifecycleOwner, playerView: PlayerView) {
        this.playerView = playerView
        this.lifecycleOwner = owner

        // A repeated initialize reuses the existing player and only rebinds it to the new view and
        // owner.
        if (player == null) {
            val renderersFactory = DefaultRenderersFactory(context.applicationContext).apply {
                // Lets a renderer try another decoder when the preferred one fails to initialize.
                setEnableDecoderFallback(true)
            }
            player = ExoPlayer.Builder(context.applicationContext)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(DefaultMediaSourceFactory(context.applicationContext))
                .build().apply {
                    // With playWhenReady set, each prepare in the play methods starts playback as
                    // soon as the source is ready.
                    playWhenReady = true
                    addAnalyticsListener(EventLogger())
                    addListener(internalListener)
                }
        }

        // Bind to the view
        playerView.player = player
        // FILL stretches the video to the view and ignores its aspect ratio; the fit flag is only
        // passed on in events.
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        playerView.keepScreenOn = true
        playerView.useController = false

        // Hook lifecycle to release on destroy
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // release clears the fields, so later control calls do nothing and the play
                // methods emit Error.
                release()
            }
        })
    }

    override fun playMediaItem(mediaItem: MediaItem, isCutTransition: Boolean) {
        val p = player
        if (p == null) {
            scope.launch { _events.emit(PlayerEvent.Error("Player not initialized")) }
            return
        }
        // Builds a progressive source for this single item, which replaces whatever playlist was
        // set, with repeat turned off.
        val dataSourceFactory: DataSource.Factory = DefaultDataSource.Factory(context)
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(mediaItem)

        // Keeps the last frame on the view while the new source prepares, so the switch shows no
        // blank frame.
        setKeepContentOnPlayerReset(true)

        p.setMediaSource(mediaSource)
        p.repeatMode = Player.REPEAT_MODE_OFF
        p.prepare()
    }

    override fun playMediaItems(mediaItems: List<MediaItem>, repeatMode: Int)
    {
        val p = player
        if (p == null) {
            scope.launch { _events.emit(PlayerEvent.Error("Player not initialized")) }
            return
        }
        // These items go through the DefaultMediaSourceFactory given to the builder, and
        // repeatMode takes a Player.REPEAT_MODE_* value.
        p.setMediaItems(mediaItems)
        p.repeatMode = repeatMode
        p.prepare()
    }

    override fun seekNext() {
        player?.seekToNextMediaItem()
    }

    override fun seekPrevious() {
        player?.seekToPreviousMediaItem()
    }

    override fun play() {
        player?.play()
    }

    override fun pause() {
        player?.pause()
    }

    override fun stop() {
        player?.stop()
    }

    override fun release() {
        try {
            // The view is detached first so that it no longer holds the player being released.
            playerView?.player = null
            player?.apply {
                removeListener(internalListener)
                stop()
                release()
            }
        } catch (t: Throwable) {
            Timber.w(t, "Error releasing player")
        } finally {
            // Runs even when release throws, so the next initialize builds a fresh player.
            player = null
            playerView = null
            lifecycleOwner = null
        }
    }

    override fun setKeepContentOnPlayerReset(keep: Boolean) {
        // Does nothing before initialize or after release, because playerView is null then.
        playerView?.setKeepContentOnPlayerReset(keep)
    }
}
