package com.dalbedex.android_tv.client.saLogic.playListPlayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.graphics.Color
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout

import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.enumerations.ScreenContentMode
import com.dalbedex.android_tv.client.enumerations.TransitionEffect
import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.data.convertors.DurationConverter
import com.dalbedex.android_tv.presentation.components.browser.CustomWebView
import com.dalbedex.android_tv.presentation.components.exoPlayer.VideoExoPlayerView
import com.dalbedex.android_tv.presentation.components.pdf.PdfView
import com.dalbedex.android_tv.utils.extentions.getScreenSize
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.utils.HandlerUtils
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackQuality
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackRate
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Listens to its own ExoPlayer, which initializePlayer registers, so state changes, media item
 * transitions and errors drive the playlist. Construction looks up all content views in
 * constraintLayout and, through the lazy delegate, builds the player.
 */
@SuppressLint("SetTextI18n", "CheckResult")
class PlaylistPlayer(
    private val context: FragmentActivity,
    private val constraintLayout: ConstraintLayout
) : Player.Listener {
    /**
     * Index into the list that getActivePlaylist returns, not into normalPlaylist. It wraps modulo
     * the active list size when advancing. setData, startPlayback, releaseViews and one-time
     * playlist resets set it back to 0.
     */
    internal var currentPosition = 0
    /**
     * Main-thread scope for every coroutine this class launches. It is a var so restartScope can
     * replace it after releaseUiScope cancels it, because a cancelled scope runs no new
     * coroutines.
     */
    private var uiScope = CoroutineScope(Dispatchers.Main)
    /**
     * Coroutine that shows the current item. processPlaybackItem cancels it before launching the
     * next one, so only the latest request runs.
     */
    private var processItemJob: Job? = null
    /**
     * Timer that moves on after an image, web page or PDF has been shown for its duration.
     * goToNextAfterDelay cancels the old one before starting a new one, so at most one is pending.
     */
    private var delayJob: Job? = null

    // View used for animating the visibility of the content when a new item is played.
    // At the end of each animation, the opacity of this view is either set to 0 (invisible) or
    // increased to 1 (opaque), depending on whether the view should be shown or hidden.
    internal var transitionView: View? = null

    // Views
    private var exoPlayerView: VideoExoPlayerView? = null
    private var webView: CustomWebView? = null
    internal var imageView: ImageView? = null
    internal var pdfView: PdfView? = null
    private var youtubeView: YouTubePlayerView? = null
    /**
     * One Toast reused for every error message, so a new message replaces the text of the shown
     * toast instead of queueing another toast.
     */
    private var toast: Toast? = null
    /**
     * First read in initializeViews during construction. It stays null if building the player
     * throws, so every use goes through a safe call.
     */
    private val exoPlayer by lazy { initializePlayer() }
    /**
     * Width and height pair used as the Picasso resize target. showImage skips an item when either
     * value is 0.
     */
    private val screenSize = context.getScreenSize()

    /**
     * All items sorted by position. leadItems and nonLeadItems are its subsets with isLead true
     * and false, in the same order.
     */
    private var normalPlaylist: List<PlaybackItem> = listOf()
    private var leadItems: List<PlaybackItem> = listOf()
    private var nonLeadItems: List<PlaybackItem> = listOf()

    // Duration of the transition between content pieces, in ms.
    internal val FADE_DURATION_MS = 500L
    internal val ALPHA_HIDDEN = 0f
    private val ALPHA_VISIBLE = 1f


    // Visibility of each content view, reapplied by restoreVisibilityState().
    private var isPlayerViewVisible = false
    private var isImageViewVisible = false
    private var isWebViewVisible = false
    private var isPdfViewVisible = false
    private var isYouTubeViewVisible = false
    /**
     * When true, the STATE_READY handler sizes the player view to the width and height stored in
     * the media item's extras. When false, the view fills its parent.
     */
    private var fitToVideoSize: Boolean = false
    /**
     * Cut swaps views directly. Any other value routes switches through alpha animations of
     * transitionView. Cut together with an all-video list also selects ExoPlayer list mode in
     * startPlayback, playNext, playPrevious and goToNext.
     */
    internal var transition: TransitionEffect = TransitionEffect.Cut

    init {
        Timber.tag(TAG).d("Playlist player was created")
        // Builds the ExoPlayer as a side effect, since the player view setup reads the lazy
        // exoPlayer.
        initializeViews()
    }

    /**
     * Only FadeThroughWhite and FadeThroughBlack paint the transition view and the layout
     * background, so a fade passes through that colour. Cut hides the transition view, and any
     * other effect changes only the stored value.
     */
    fun setTransitionEffect(transitionEffect: TransitionEffect) {
        Timber.tag("Transition").i("setTransitionEffect() called transitionEffect=$transitionEffect")
        transition = transitionEffect
        when (transitionEffect) {
            TransitionEffect.FadeThroughWhite -> {
                transitionView?.visibility = View.VISIBLE
                transitionView?.setBackgroundColor(Color.WHITE)
                constraintLayout.setBackgroundColor(Color.WHITE)
            }

            TransitionEffect.FadeThroughBlack -> {
                transitionView?.visibility = View.VISIBLE
                transitionView?.setBackgroundColor(Color.BLACK)
                constraintLayout.setBackgroundColor(Color.BLACK)
            }

            TransitionEffect.Cut -> {
                transitionView?.let {
                    it.visibility = View.GONE
                }
            }

            else -> {

            }
        }
    }


    /**
     * Replaces the three lists and resets the position to 0. It does not start playback or touch
     * the player, so startPlayback has to be called to show the new data.
     */
    fun setData(data: List<PlaybackItem>) {
        Timber.tag(TAG).i("setData() called with: dataLength = ${data.size}, data = $data")
        // The sort is stable, so items with equal position keep their input order. The filtered
        // subsets are already in order, and sorting them again leaves that order unchanged.
        normalPlaylist = data.sortedWith(compareBy({ it.position }))
        leadItems = normalPlaylist.filter { it.isLead }.sortedWith(compareBy({ it.position }))
        nonLeadItems = normalPlaylist.filter { !it.isLead }.sortedWith(compareBy({ it.position }))
        currentPosition = 0
    }

    /**
     * Takes effect the next time the player reports STATE_READY, where the layout params are set.
     */
    fun setFitToVideoSize(fitToVideoSize: Boolean) {
        Timber.tag(TAG).i("setFitToVideoSize() called fitToVideoSize = $fitToVideoSize")
        this.fitToVideoSize = fitToVideoSize
    }

    /**
     * Finds each view by id in constraintLayout. A field that is already set is kept.
     */
    private fun initializeViews() {
        Timber.tag(TAG).i("Initialize vie called")
        if (exoPlayerView == null)
            // The player view gets the lazily built ExoPlayer. Controls are off, the video is
            // stretched to fill the view, and the screen stays on while the view is shown.
            exoPlayerView = constraintLayout.findViewById<VideoExoPlayerView>(R.id.player).apply {
                setPlayer(exoPlayer)
                useController = false
                resizeMode =  AspectRatioFrameLayout.RESIZE_MODE_FILL
                keepScreenOn = true
            }

        if (webView == null)
            webView = constraintLayout.findViewById<CustomWebView>(R.id.browser)
        if (imageView == null)
            imageView = constraintLayout.findViewById<ImageView>(R.id.image)
        if (pdfView == null)
            pdfView = constraintLayout.findViewById<PdfView>(R.id.pdf)
        if (transitionView == null)
            transitionView = constraintLayout.findViewById<View>(R.id.transitionView)
        if (youtubeView == null) {
            youtubeView = constraintLayout.findViewById<YouTubePlayerView>(R.id.youtube_player_view)
            // Only onError and onStateChange act on events. The other callbacks only log.
            val listener: YouTubePlayerListener = object : YouTubePlayerListener {
                override fun onApiChange(youTubePlayer: YouTubePlayer) {
                    Timber.tag(TAG)
                        .i("onApiChange() called with: youTubePlayer = $youTubePlayer")
                }

                override fun onCurrentSecond(
                    youTubePlayer: YouTubePlayer,
                    second: Float
                ) {
                    Timber.tag(TAG)
                        .i("onCurrentSecond() called with: youTubePlayer = $youTubePlayer, second = $second")
                }

                override fun onError(
                    youTubePlayer: YouTubePlayer,
                    error: PlayerError
                ) {
                    Timber.tag(TAG)
                        .i("onError() called with: youTubePlayer = $youTubePlayer, error = $error")
                    // The error name is shown, then goToNextAfterError moves on only when
                    // normalPlaylist holds more than one item.
                    showErrorMessage(error.name)
                    goToNextAfterError()
                }

                override fun onPlaybackQualityChange(
                    youTubePlayer: YouTubePlayer,
                    playbackQuality: PlaybackQuality
                ) {
                    Timber.tag(TAG)
                        .i("onPlaybackQualityChange() called with: youTubePlayer = $youTubePlayer, playbackQuality = $playbackQuality")
                }

                override fun onPlaybackRateChange(
                    youTubePlayer: YouTubePlayer,
                    playbackRate: PlaybackRate
                ) {
                    Timber.tag(TAG)
                        .i("onPlaybackRateChange() called with: youTubePlayer = $youTubePlayer, playbackRate = $playbackRate")
                }

                override fun onReady(youTubePlayer: YouTubePlayer) {
                    Timber.tag(TAG)
                        .i("onReady() called with: youTubePlayer = $youTubePlayer")
                }

                override fun onStateChange(
                    youTubePlayer: YouTubePlayer,
                    state: PlayerConstants.PlayerState
                ) {
                    Timber.tag(TAG)
                        .i("onStateChange() called with: youTubePlayer = $youTubePlayer, state = $state")
                    when (state) {
                        // The rewind and pause below run at once. The fade-out and the play call
                        // come 1000 ms later, so the cued video waits at its start behind the
                        // transition view.
                        PlayerConstants.PlayerState.VIDEO_CUED -> {
                            Timber.tag(TAG)
                                .i("TA Video cued will leave for next")
                            Handler(Looper.getMainLooper()).postDelayed({
                                transitionView?.animate()
                                    ?.alpha(ALPHA_HIDDEN)
                                    ?.setDuration(FADE_DURATION_MS)
                                    ?.setListener(object : AnimatorListenerAdapter() {
                                        override fun onAnimationStart(animation: Animator) {
                                            super.onAnimationStart(animation)
                                            // Clean up only while the transition view is still hidden.
                                            if (transitionView!!.alpha == ALPHA_HIDDEN) {
                                                // hideAllViewsExcept(null) sets every content view,
                                                // the YouTube view included, to GONE.
                                                exoPlayerView?.let {
                                                    if (it.isVisible)
                                                        hideAllViewsExcept(null)
                                                }
                                            }
                                        }

                                        override fun onAnimationEnd(animation: Animator) {
                                            super.onAnimationEnd(animation)
                                            Timber.tag(TAG)
                                                .i("TA youtubeView = $youtubeView")
                                            // The video starts only if the YouTube view is visible
                                            // when the fade ends. If another item has taken over
                                            // during the fade, the video stays paused.
                                            youtubeView?.let {
                                                if (it.isVisible)
                                                    youTubePlayer.play()
                                            }

                                        }
                                    })
                                    ?.start()
                            }, 1000)
                            youTubePlayer.seekTo(0f)
                            youTubePlayer.pause()
                        }

                        // After 1000 ms the one-time flag is checked against the active list. On
                        // the last item of a one-time list the flag is cleared and the position
                        // reset to 0, and goToNext then advances within the list that
                        // getActivePlaylist returns after the reset.
                        PlayerConstants.PlayerState.ENDED -> {
                            Timber.tag(TAG)
                                .i("TA PLayed ended go to next")
                            Handler(Looper.getMainLooper()).postDelayed({
                                //If currentPosition equals last index of the original playlist, reset flag 'isOneTimePlaylist'
                                val isLast =
                                    currentPosition == getActivePlaylist().lastIndex
                                checkAndResetOneTimePlaylist(isLast)

                                if (getActivePlaylist().isNotEmpty()) {
                                    Timber.tag(TAG)
                                        .i("TA goToNext()=")
                                    goToNext()
                                } else {
                                    // With nothing left to play, the player view's flag is set so
                                    // a later restoreVisibilityState shows that view. The YouTube
                                    // view is hidden and the current item job is cancelled.
                                    isPlayerViewVisible = true
                                    youtubeView?.visibility = View.GONE
                                    processItemJob?.cancel()
                                }
                            }, 1000)

                        }

                        else -> {}
                    }
                }

                override fun onVideoDuration(
                    youTubePlayer: YouTubePlayer,
                    duration: Float
                ) {
                    Timber.tag(TAG)
                        .i("onVideoDuration() called with: youTubePlayer = $youTubePlayer, duration = $duration")

                }

                override fun onVideoId(
                    youTubePlayer: YouTubePlayer,
                    videoId: String
                ) {
                    Timber.tag(TAG)
                        .i("onVideoId() called with: youTubePlayer = $youTubePlayer, videoId = $videoId")
                }

                override fun onVideoLoadedFraction(
                    youTubePlayer: YouTubePlayer,
                    loadedFraction: Float
                ) {
                    Timber.tag(TAG)
                        .i("onVideoLoadedFraction() called with: youTubePlayer = $youTubePlayer, loadedFraction = $loadedFraction")
                }

            }
            // The listener is attached once the library hands over the player, which may happen
            // after construction has returned.
            youtubeView?.getYouTubePlayerWhenReady(object : YouTubePlayerCallback {
                override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
                    youTubePlayer.addListener(listener)
                }
            })
        }
    }


    /**
     * Returns the first visible view among video, image, web and PDF, checked in that order, or
     * null if none is visible. The YouTube view is never returned.
     */
    fun getContentView(): View? {
        return findFirstVisibleView(listOf(exoPlayerView, imageView, webView, pdfView))
    }

    private fun findFirstVisibleView(views: List<View?>): View? {
        return views.firstOrNull { it?.isVisible == true }
    }

    /**
     * Makes viewToShow the only visible content view and records each view's state in the matching
     * flag, so restoreVisibilityState can apply it again later. Passing null hides all five views.
     */
    internal fun hideAllViewsExcept(viewToShow: View?) {
        listOf(exoPlayerView, imageView, webView, pdfView, youtubeView).forEach { view ->
            when (view) {
                exoPlayerView -> isPlayerViewVisible = view == viewToShow
                imageView -> isImageViewVisible = view == viewToShow
                webView -> isWebViewVisible = view == viewToShow
                pdfView -> isPdfViewVisible = view == viewToShow
                youtubeView -> isYouTubeViewVisible = view == viewToShow
            }
            view?.visibility = if (view == viewToShow) View.VISIBLE else View.GONE
        }
    }


    /**
     * Applies the flags that hideAllViewsExcept saved. startPlayback calls it first, so a
     * restarted player shows the view that was visible last.
     */
    private fun restoreVisibilityState() {
        exoPlayerView?.visibility = if (isPlayerViewVisible) View.VISIBLE else View.GONE
        imageView?.visibility = if (isImageViewVisible) View.VISIBLE else View.GONE
        webView?.visibility = if (isWebViewVisible) View.VISIBLE else View.GONE
        pdfView?.visibility = if (isPdfViewVisible) View.VISIBLE else View.GONE
        youtubeView?.visibility = if (isYouTubeViewVisible) View.VISIBLE else View.GONE
    }

    fun startPlayback() {
        Timber.tag(TAG).i("startPlayback() called")
        restoreVisibilityState()

        // Runs on the IO dispatcher and is not awaited, so the mode may be saved after playback
        // has begun.
        determineAndSaveScreenContentMode()

        // An all-video list with Cut is handed to ExoPlayer as one list that repeats forever.
        // ExoPlayer then advances and loops by itself, and onMediaItemTransition maps each media
        // id back to its item. An empty active list also takes this branch, because all() is true
        // when there are no items.
        if (hasOnlyVideo() && transition == TransitionEffect.Cut) {
            val mediaItems = getActivePlaylist().mapNotNull {
                val file = getAbsolutePathToFile(it)

                // Metadata is read on the calling thread for every file before playback starts, so
                // a long playlist delays this call; release in finally frees the retriever even if
                // parsing throws. A file that can't be read is left out.
                val mediaDataRetriever = MediaMetadataRetriever()
                try {
                    mediaDataRetriever.setDataSource(file?.path)
                    //Get video resolution
                    val height =
                        mediaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            ?.toInt()
                    val width =
                        mediaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                            ?.toInt()
                    Timber.tag(TAG).i("onPlaybackStateChanged $width, $height ${it.id}")

                    // The media id is the item id, which onMediaItemTransition uses to find the
                    // item's name. Height and width, each possibly null, go into the request
                    // extras so the STATE_READY handler can read them.
                    MediaItem.Builder()
                        .setUri(Uri.fromFile(file))
                        .setMediaId(it.id)
                        .setRequestMetadata(
                            MediaItem.RequestMetadata.Builder()
                                .setExtras(
                                    bundleOf(
                                        "height" to height,
                                        "width" to width,
                                    )
                                ).build()
                        ).build()
                } catch (e: Exception) {
                    Timber.tag(TAG).e("Error preparing media item: ${e.localizedMessage}")
                    null
                } finally {
                    mediaDataRetriever.release()
                }
            }
            // setMediaItems replaces any earlier list. playWhenReady is false from
            // initializePlayer, so nothing plays until the play() call after the fade in the
            // STATE_READY handler.
            exoPlayer?.apply {
                setMediaItems(mediaItems)
                prepare()
                repeatMode = Player.REPEAT_MODE_ALL
            }
            // Keeps the last decoded frame on screen while the player is reset, so no black gap
            // shows between videos.
            exoPlayerView?.keepContentOnPlayerReset = true
        } else {
            // In item-by-item mode ExoPlayer must not repeat, because a video reaching STATE_ENDED
            // is what moves playback to the next item.
            exoPlayer?.repeatMode = Player.REPEAT_MODE_OFF
            currentPosition = 0
            processPlaybackItem(currentPosition)
        }
    }

    /**
     * Determines the screen content mode, which depends on the number of items present on the track.
     */
    private fun determineAndSaveScreenContentMode() {
        // Example: one active item saves SingleApp, three save Playlist, and an empty list saves
        // None.
        uiScope.launch(Dispatchers.IO) {
            val itemsToPlay = getActivePlaylist()
            val screenContentMode = when {
                itemsToPlay.size == 1 -> ScreenContentMode.SingleApp
                itemsToPlay.size > 1 -> ScreenContentMode.Playlist
                else -> ScreenContentMode.None
            }
            SharedPreferencesManager.saveScreenContentMode(screenContentMode)
        }
    }

    private fun hasOnlyVideo(): Boolean {
        // Also true for an empty active list. The preferences are read again on each call, so the
        // result changes when a one-time flag is set or cleared.
        return getActivePlaylist().all { it.type == PlaybackItemType.ExVideo }
    }

    /**
     * In ExoPlayer list mode ExoPlayer picks the next media item. Otherwise the index advances
     * with wrap-around, so position 2 of 3 becomes 0; with a single item the position stays 0 and
     * that item is shown again.
     */
    fun playNext() {
        if (hasOnlyVideo() && transition == TransitionEffect.Cut) {
            exoPlayer?.seekToNextMediaItem()
        } else {
            uiScope.launch {
                Timber.tag(TAG).i("playNext() called currentPosition=$currentPosition")
                val itemsToPlay = getActivePlaylist()
                if (itemsToPlay.size > 1) {
                    currentPosition = (currentPosition + 1) % itemsToPlay.size
                }

                //Check if the last item was played in the list, resets flag 'isOneTimePlaylist'
                val isLast = currentPosition == getActivePlaylist().lastIndex
                checkAndResetOneTimePlaylist(isLast)

                processPlaybackItem(currentPosition)
            }
        }
    }

    /**
     * Resolves the item's stored path through DirectoryHelper.findFileByName. Returns null when
     * the item has no path or the lookup gives null.
     */
    internal fun getAbsolutePathToFile(playlistItem: PlaybackItem): File? {
        val filePath = playlistItem.path?.let { DirectoryHelper.findFileByName(it) }
        return filePath?.let { File(it) }
    }

    fun jumpToNextPdfPage() {
        pdfView?.showNextPage()
    }

    fun jumpToPreviousPdfPage() {
        pdfView?.showPreviousPage()
    }

    /**
     * Example: from position 0 of 4, (0 - 1 + 4) % 4 = 3, the last item. Adding the size first
     * keeps the remainder from going negative. Unlike playNext, this does not check the one-time
     * flags.
     */
    fun playPrevious() {
        if (hasOnlyVideo() && transition == TransitionEffect.Cut) {
            exoPlayer?.seekToPreviousMediaItem()
        } else {
            uiScope.launch {
                Timber.tag(TAG).i("playPrevious() called currentPosition=$currentPosition")
                val itemsToPlay = getActivePlaylist()
                if (itemsToPlay.size > 1) {
                    currentPosition =
                        (currentPosition - 1 + itemsToPlay.size) % itemsToPlay.size
                }
                processPlaybackItem(currentPosition)
            }
        }
    }

    /**
     * Returns list of items to display depending if isLead and the tracks mode
     */
    internal fun getActivePlaylist(): List<PlaybackItem> {
        val isOneTimeNonLeadPlaylist = SharedPreferencesManager.getValue("isOneTimeNonLeadPlaylist").toBoolean()
        val isOneTimeLeadPlaylist = SharedPreferencesManager.getValue("isOneTimeLeadPlaylist").toBoolean()

        Timber.tag(TAG).i("isOneTimeNonLeadPlaylist : $isOneTimeNonLeadPlaylist $nonLeadItems \n" +
                "isOneTimeLeadPlaylist $isOneTimeLeadPlaylist $leadItems \n" +
                "normalPlaylist $normalPlaylist")

        return if (isOneTimeNonLeadPlaylist && nonLeadItems.isNotEmpty()) {
            nonLeadItems
        } else if (isOneTimeLeadPlaylist && leadItems.isNotEmpty()) {
            leadItems
        } else if (leadItems.isNotEmpty()) {
            leadItems
        } else {
            normalPlaylist
        }
    }

    /**
     * Flag 'isOneTimePlaylist' reset per specific tracks mode
     */
    internal fun checkAndResetOneTimePlaylist(wasLastItem: Boolean) {
        // Clears only one flag per call, non-lead first, which matches the priority in
        // getActivePlaylist. Clearing a flag also cancels the pending advance timer and rewinds
        // the position to 0. Nothing happens when wasLastItem is false.
        val isOneTimeNonLeadPlaylist =
            SharedPreferencesManager.getValue("isOneTimeNonLeadPlaylist").toBoolean()
        val isOneTimeLeadPlaylist =
            SharedPreferencesManager.getValue("isOneTimeLeadPlaylist").toBoolean()
        if (wasLastItem) {
            when {
                isOneTimeNonLeadPlaylist -> {
                    Timber.d("Resetting one-time NON-LEAD playlist")
                    SharedPreferencesManager.saveValue("isOneTimeNonLeadPlaylist", "false")
                    // When this runs from inside goToNextAfterDelay's onEnd, it cancels that same
                    // job. That is how the delay job learns that a reset took place.
                    delayJob?.cancel()
                    currentPosition = 0
                }

                isOneTimeLeadPlaylist -> {
                    Timber.d("Resetting one-time LEAD playlist")
                    SharedPreferencesManager.saveValue("isOneTimeLeadPlaylist", "false")
                    delayJob?.cancel()
                    currentPosition = 0
                }
            }
        }

    }

    /**
     * Cancels pending work only. The visible view and the ExoPlayer are left as they are, so a
     * YouTube video or a list in ExoPlayer list mode keeps playing.
     */
    fun stopPlayback() {
        Timber.tag(TAG).i("stopPlayback() called")
        processItemJob?.cancel()
        delayJob?.cancel()
    }

    /**
     * After this, launches on uiScope never run their bodies until restartScope installs a new
     * scope.
     */
    fun releaseUiScope(){
       uiScope.cancel()
    }

    fun cancelDelayJob() {
        delayJob?.cancel()
    }

    fun cancelProcessItemJob() {
        processItemJob?.cancel()
    }

    /**
     * The lazy delegate keeps the released instance and does not build another, so this object
     * cannot play local video again afterwards.
     */
    fun releasePlayer() {
        exoPlayer?.removeListener(this)
        exoPlayer?.stop()
        exoPlayer?.release()
    }

    /**
     * Pending Picasso loads into the image view are cancelled before the fields are cleared. The
     * transition and YouTube views stay assigned.
     */
    fun releaseViews() {
        Timber.tag(TAG).i("releaseViews() called")

        try {
            imageView?.let { Picasso.get().cancelRequest(it) }
            exoPlayerView = null
            webView = null
            pdfView = null
            imageView = null
            currentPosition = 0
        } catch (ex: Exception) {
            Timber.tag(TAG).e(ex.message, ex.stackTraceToString())
        }

    }

    /**
     * Decoder fallback lets ExoPlayer try a lower-priority decoder when the first one fails to
     * initialise. Any exception while building the player is logged and gives null, which every
     * caller tolerates through safe calls.
     */
    private fun initializePlayer(): ExoPlayer? {
        try {
            val renderersFactory = DefaultRenderersFactory(context.applicationContext)
                .setEnableDecoderFallback(true)
            // Log supported codecs
            logSupportedCodecs()

            val player = ExoPlayer.Builder(context.applicationContext)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(DefaultMediaSourceFactory(context))
                .build().apply {
                    // This object becomes the player's listener, so onPlaybackStateChanged,
                    // onMediaItemTransition and onPlayerError receive its events.
                    addListener(this@PlaylistPlayer)
                    playWhenReady = false
                }
            return player
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.tag(TAG).i("initializePlayer() error=${e.localizedMessage}")
        }
        return null
    }

    /**
     * Logs every profile and level pair reported by each H.264 (AVC) decoder on the device.
     * Encoders are skipped, and the result is used only for logging.
     */
    private fun logSupportedCodecs() {
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val codecInfos = codecList.codecInfos

        for (codecInfo in codecInfos) {
            if (!codecInfo.isEncoder) { // Only check decoders, not encoders
                val supportedTypes = codecInfo.supportedTypes
                if (supportedTypes.contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    val capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    val profileLevels = capabilities.profileLevels

                    for (profileLevel in profileLevels) {
                        Timber.tag(TAG).i(("Profile: " + profileLevel.profile + ", Level: " + profileLevel.level))
                    }
                }
            }
        }
    }


    private fun hasOnlyOneItem(items: List<PlaybackItem>): Boolean {
        return items.size == 1
    }

    /**
     * Runs in a new job after cancelling the previous one, and reads the active list again inside
     * that job. index must be below the size of that list, since activePlaylist[index] throws
     * otherwise.
     */
    private fun processPlaybackItem(index: Int = 0) {
        Timber.tag(TAG).i("processItem with: index = $index")
        processItemJob?.cancel()
        processItemJob = uiScope.launch launch@{

            val activePlaylist = getActivePlaylist()
            activePlaylist.forEach {
                Timber.tag(TAG).i("processPlaybackItem() Play item: ${it.name}")
            }
            if (activePlaylist.isEmpty()) return@launch
            val item = activePlaylist[index]
            Timber.tag(TAG).i("processItem $item")

            // The duration string and the name are saved before the type is handled, so they are
            // stored even for items that are then skipped.
            SharedPreferencesManager
                .saveValue("Duration", item.duration)
            SharedPreferencesManager.saveCurrentPlayingItemTitle(item.name.toString())

            //Skip items with error
            if (item.state == PlaybackItemState.Error) {
                showErrorMessage("There was a problem loading the content's information")
                goToNext()
                Timber.tag(TAG).w("Error while displaying; item with index = $index was skipped: $item")
                return@launch
            }
            val file =
                withContext(Dispatchers.IO) {
                    return@withContext getAbsolutePathToFile(item)
                }

            // An empty isConnected value counts as connected. Any other value counts as connected
            // only when it reads "true", ignoring case.
            val isConnected = SharedPreferencesManager.getValue("isConnected")
            val isDeviceConnected =
                if (isConnected.isEmpty()) true else isConnected.toBoolean()
            Timber.tag(TAG)
                .i("isDeviceConnected=$isDeviceConnected; isConnected=$isConnected; skipIfNoInternet=${item.skipIfNoInternet}")
            Timber.tag(TAG).i("item.type = ${item.type}")
            // Converted once and used as the display time for images, web pages and PDFs. Local
            // and YouTube videos run until their players report the end.
            val duration = DurationConverter.stringToDuration(item.duration).toMillis()
            Timber.tag(TAG).i("Duration of item = $duration")
            when (item.type) {
                PlaybackItemType.ExVideo -> {
                    SharedPreferencesManager.saveValue("PlaylistItemType", "3")

                    // A local video whose file cannot be found is skipped through
                    // goToNextAfterError.
                    if (file != null) playVideo(file) else goToNextAfterError()
                }

                PlaybackItemType.YtVideo -> {
                    // A YouTube item marked skipIfNoInternet is skipped while the device is marked
                    // offline.
                    if (item.skipIfNoInternet && !isDeviceConnected) {
                        goToNext()
                    } else {
                        SharedPreferencesManager.saveValue("PlaylistItemType", "3")

                        playYTVideo(item.url!!)
                    }
                }

                PlaybackItemType.Image -> {
                    SharedPreferencesManager.saveValue("PlaylistItemType", "3")

                    showImage(file!!, duration)
                }

                PlaybackItemType.WebPage -> {
                    // Same offline rule as YouTube items.
                    if (item.skipIfNoInternet && !isDeviceConnected) {
                        goToNext()
                    } else {
                        SharedPreferencesManager.saveValue("PlaylistItemType", "2")
                        showWebSite(item.url!!, item.zoomLevel, duration)
                    }
                }

                PlaybackItemType.Pdf -> {
                    SharedPreferencesManager.saveValue("PlaylistItemType", "3")
                    loadPdfFile(file, item.pdfScrollEnabled, item.secondsToScrollPdfPage, duration)
                }

                else -> {

                }
            }
            // Runs after any item type is started, but acts only for a single local video.
            configurePlayerForSingleVideo(activePlaylist, item)

            // A single-item list has no next item to preload.
            if (hasOnlyOneItem(activePlaylist)) return@launch

            // Computed from currentPosition, not from index. They are equal because every caller
            // passes currentPosition. Example: at position 2 of 3, the next index is (2 + 1) % 3 =
            // 0.
            val nextIndex = (currentPosition + 1) % activePlaylist.size
            val nextItem = activePlaylist.getOrNull(nextIndex)

            // No preloading when the next item is marked as failed.
            if (nextItem?.state == PlaybackItemState.Error) return@launch
            when (item.type) {
                PlaybackItemType.ExVideo -> {
                    exoPlayerView?.keepContentOnPlayerReset = true
                }

                // While the current item is an image, the next item's file is fetched into Picasso
                // at screen size during the current display time.
                PlaybackItemType.Image -> {
                    val file =
                        withContext(Dispatchers.IO) {
                            return@withContext nextItem?.let { getAbsolutePathToFile(it) }
                        }
                    file?.let { prepareImage(it) }
                }

                else -> {

                }
            }
        }
    }

    /**
     * Keeps the last video frame on player reset when the playlist holds a single video.
     */
    private fun configurePlayerForSingleVideo(itemsToPlay: List<PlaybackItem>, item: PlaybackItem) {
        // The last frame is kept only when the list holds one local video.
        if (hasOnlyOneItem(itemsToPlay) && item.type == PlaybackItemType.ExVideo) {
            exoPlayerView?.keepContentOnPlayerReset = true
        }
    }

    /**
     * In ExoPlayer list mode, prepare() is called again so the player leaves the error state. It
     * then advances only when normalPlaylist, not the active list, holds more than one item, so a
     * single-item playlist stays on the failed item.
     */
    internal fun goToNextAfterError() {
        Timber.tag(TAG).i("goToNextAfterError()")
        if (hasOnlyVideo() && transition== TransitionEffect.Cut)
            exoPlayer?.prepare()
        if (normalPlaylist.size > 1)
            goToNext()
    }

    /**
     * Example: at position 3 of 4, (3 + 1) % 4 = 0. This does not check the one-time flags, so the
     * end handlers call checkAndResetOneTimePlaylist before calling it. An empty active list
     * leaves the position unchanged.
     */
    internal fun goToNext() {
        if (hasOnlyVideo() && transition == TransitionEffect.Cut)
            exoPlayer?.seekToNextMediaItem()
        else {
            uiScope.launch {
                Timber.tag(TAG).i("goToNext() currentPosition = $currentPosition")
                val activePlaylist = getActivePlaylist()
                if (activePlaylist.isEmpty()) return@launch
                currentPosition = (currentPosition + 1) % activePlaylist.size
                processPlaybackItem(currentPosition)
            }
        }
    }

    private fun playVideo(file: File) {
        Timber.tag(TAG).i("playVideo() called with: file = $file")
        prepareVideo(file)
    }

    /**
     * The library runs the load and pause once its player is ready, which may be after the view
     * switch below. A URL without a readable id counts as an error.
     */
    private fun playYTVideo(url: String) {
        Timber.tag(TAG).i("playYTVideo() called with: url = $url")
        val videoId = extractYouTubeVideoId(url)
        if (videoId != null) {
            youtubeView?.getYouTubePlayerWhenReady(object : YouTubePlayerCallback {
                override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
                    youTubePlayer.loadVideo(videoId, 0F)
                    youTubePlayer.pause()
                }
            })
            if (transition == TransitionEffect.Cut)
                hideAllViewsExcept(youtubeView)
            else {
                // Fade in the transition view, then show only the YouTube view.
                transitionView?.animate()
                    ?.alpha(ALPHA_VISIBLE)
                    ?.setDuration(FADE_DURATION_MS)
                    ?.setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            hideAllViewsExcept(youtubeView)

                        }
                    })
                    ?.start()
            }

        } else {
            Timber.tag(TAG).e("VideoId is null.")
            goToNextAfterError()
        }

    }

    private fun extractYouTubeVideoId(url: String): String? {
        // Takes the 11 characters that follow the first "v=" and are letters, digits, underscore
        // or hyphen. Example: "watch?v=abcdefghijk&t=5" yields "abcdefghijk", while a URL with no
        // "v=" parameter yields null.
        val regex = "v=([a-zA-Z0-9_-]{11})".toRegex()
        val matchResult = regex.find(url)
        return matchResult?.groupValues?.get(1)
    }

    /**
     * The web view is swapped in at once, without the fade. After duration ms the one-time flag is
     * checked, then the next item follows.
     */
    private fun showWebSite(url: String, zoomLevel: Int, duration: Long) {
        Timber.tag(TAG).i("showWebSite() called with: url = $url")
        webView?.loadSafety(url, zoomLevel)
        hideAllViewsExcept(webView)

        goToNextAfterDelay(duration) {
            val isLast = currentPosition == getActivePlaylist().lastIndex
            checkAndResetOneTimePlaylist(isLast)
        }
    }

    /**
     * Example: a duration of 10000 keeps the current item on screen for ten seconds, runs onEnd,
     * then calls goToNext.
     */
    internal fun goToNextAfterDelay(duration: Long, onEnd: () -> Unit = {}) {
        delayJob?.cancel()
        delayJob = uiScope.launch {
            // The delay is cancelled by stopPlayback, cancelDelayJob or a newer call here, and
            // then neither onEnd nor goToNext runs; a one-time playlist reset in onEnd starts the
            // now active playlist from its first item instead.
            delay(duration)
            onEnd.invoke()
            if (isActive) goToNext() else processPlaybackItem(currentPosition)
        }
    }

    /**
     * The PDF is opened through the view's message queue, so it loads after pending layout work. A
     * null file or a null pdfView schedules no load.
     */
    private fun loadPdfFile(pdfFile: File?, enablePdfAutoScroll: Boolean, pdfScrollSeconds: Int?, duration: Long) {
        Timber.tag(TAG).i("loadPdfFile() called with: file = $pdfFile")
        pdfFile?.let { file ->
            pdfView?.apply {
                post {
                    val pfd = try {
                        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                    } catch (e: IOException) {
                        // The advance below is already scheduled, so the item is skipped in time.
                        Timber.tag(TAG).e(e, "Unable to open PDF: ${file.path}")
                        return@post
                    }
                    openPdf(pfd) {
                        if (enablePdfAutoScroll) {
                            // Example: pdfScrollSeconds 8 turns pages every 8000 ms, and null
                            // gives the default of 5000 ms.
                            startAutoScroll((pdfScrollSeconds ?: 5) * 1000L)
                        } else {
                            stopAutoScroll()
                        }
                    }
                }
            }
            // The advance is scheduled at once and does not wait for the PDF to open; a null file
            // skips the item.
            goToNextAfterDelay(duration) {
                val isLast = currentPosition == getActivePlaylist().lastIndex
                checkAndResetOneTimePlaylist(isLast)
            }
        } ?: goToNextAfterError()

    }

    /**
     * The image is decoded at screen size. The image view is shown and the display timer started
     * only after Picasso succeeds, so load time does not count toward the duration.
     */
    private fun showImage(file: File, duration: Long) {
        Timber.tag(TAG).i("showImage() called with: file = $file")
        // Without a usable size or view, Picasso's resize cannot be applied, so the item is
        // skipped.
        if (screenSize.first == 0 || screenSize.second == 0 || imageView == null) {
            Timber.tag(TAG)
                .e("Screen size is zero or imageView is null. Unable to resize the image.")
            goToNextAfterError()
            return
        }
        if (transition == TransitionEffect.Cut)
            Picasso.get().load(file)
                .noFade()
                .resize(screenSize.first, screenSize.second)
                .into(imageView, object : Callback {
                    override fun onSuccess() {
                        hideAllViewsExcept(imageView)
                        goToNextAfterDelay(
                            duration,
                            {
                                // When the timer fires, any load still pending into the image view
                                // is cancelled before moving on.
                                Picasso.get().cancelRequest(imageView!!)
                            }
                        )
                    }

                    override fun onError(e: Exception?) {
                        e?.printStackTrace()
                        showErrorMessage(e?.message)
                        goToNextAfterError()
                    }

                })
        else
        // Fade in the transition view, hide the current content, then load the image.
            transitionView?.animate()
                ?.alpha(ALPHA_VISIBLE)
                ?.setDuration(FADE_DURATION_MS)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // The first visible content view is hidden while the opaque transition
                        // view covers it, then the new image loads.
                        getContentView()?.visibility = View.GONE
                        Picasso.get().load(file)
                            .noFade()
                            .resize(screenSize.first, screenSize.second)
                            .into(imageView, object : Callback {
                                override fun onSuccess() {
                                    hideAllViewsExcept(imageView)
                                    goToNextAfterDelay(
                                        duration
                                    ) { Picasso.get().cancelRequest(imageView!!) }
                                }

                                override fun onError(e: Exception?) {
                                    e?.printStackTrace()
                                    showErrorMessage(e?.message)
                                    goToNextAfterError()
                                }

                            })
                    }
                })
                ?.start()
    }

    /**
     * fetch() loads the file into Picasso with no target, at the same size that showImage later
     * requests.
     */
    private fun prepareImage(file: File) {
        Timber.tag(TAG).i("prepareImage() called with: file = $file")
        imageView?.apply {
            Picasso.get().load(file)
                .resize(screenSize.first, screenSize.second)
                .fetch()
        }
    }

    /**
     * Metadata is read on the calling thread. The media item is set only after the transition view
     * has faded in, and playback starts later from the STATE_READY handler.
     */
    private fun prepareVideo(file: File) {
        Timber.tag(TAG).i("Preparing video with file: ${file.absolutePath}")
        val mediaDataRetriever = MediaMetadataRetriever()

        try {
            mediaDataRetriever.setDataSource(file.path)
            val height =
                mediaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toInt()
            val width =
                mediaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toInt()

            val mediaItem = MediaItem.Builder()
                .setUri(Uri.fromFile(file))
                .setRequestMetadata(
                    MediaItem.RequestMetadata.Builder()
                        .setExtras(
                            bundleOf(
                                "height" to height,
                                "width" to width,
                            )
                        ).build()
                )
                .build()

            // ViewPropertyAnimator starts by itself on the next frame, so no start() call is
            // needed here.
            transitionView?.animate()
                ?.alpha(ALPHA_VISIBLE)
                ?.setDuration(FADE_DURATION_MS)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        exoPlayer?.apply {
                            setMediaItem(mediaItem)
                            prepare()
                        }
                    }
                })
        } catch (e: Exception) {
            Timber.tag(TAG).e("Error preparing media item: ${e.localizedMessage}")
            goToNextAfterError()
        } finally {
            // Frees the retriever once the size is read. The media item holds only the copied
            // values, so the later fade does not need it.
            mediaDataRetriever.release()
        }
    }

    /**
     * The first call creates a toast centred on screen. Later calls put the new text into that
     * toast and show it again.
     */
    internal fun showErrorMessage(message: String?) {
        Timber.tag(TAG).i("showErrorMessage() called with: message = $message")
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT).apply {
                setGravity(Gravity.CENTER, 0, 0)
            }
        } else {
            toast?.setText(message)
        }
        toast?.show()
    }


    /**
     * Acts only in ExoPlayer list mode. It finds the item whose id equals the new media id and
     * stores its name on the IO dispatcher, so the saved title follows ExoPlayer's own advancing.
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        super.onMediaItemTransition(mediaItem, reason)
        Timber.tag(TAG)
            .i("onMediaItemTransition() mediaItem=${mediaItem?.mediaId} reason=$reason")
        uiScope.launch(Dispatchers.IO) {
            if (hasOnlyVideo() && transition == TransitionEffect.Cut) {
                getActivePlaylist().firstOrNull {
                    it.id == mediaItem?.mediaId
                }?.let {
                    SharedPreferencesManager.saveCurrentPlayingItemTitle(it.name)
                }
            }
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_IDLE -> {
                Timber.tag(TAG).i("onPlaybackStateChanged: idle")

            }

            // In item mode repeat is off, so each local video that finishes lands here. The flag
            // check and the advance follow the same rules as the YouTube end handler, without its
            // delay.
            Player.STATE_ENDED -> {
                Timber.tag(TAG).i("onPlaybackStateChanged: ended")
                //If currentPosition equals last index of the original playlist, reset flag 'isOneTimePlaylist'
                val isLast = currentPosition == getActivePlaylist().lastIndex
                checkAndResetOneTimePlaylist(isLast)
                goToNext()
            }

            Player.STATE_BUFFERING -> {
                Timber.tag(TAG).i("onPlaybackStateChanged: buffering")

            }

            // Reported again after every buffering phase, so the sizing and the fade below run
            // again each time.
            Player.STATE_READY -> {
                Timber.tag(TAG).i("onPlaybackStateChanged: ready")
                val metadata = exoPlayer?.currentMediaItem?.requestMetadata
                // Bundle.getInt returns 0 when a key is missing or holds null. These values are
                // null only when the media item has no extras at all.
                val videoHeight = metadata?.extras?.getInt("height")
                val videoWidth = metadata?.extras?.getInt("width")
                Timber.tag(TAG)
                    .i("onPlaybackStateChanged: ${exoPlayer?.currentMediaItem?.mediaId} $metadata , width = $videoWidth height = $videoHeight")

                // With fitToVideoSize, a 1280 by 720 video sets the view to 1280 by 720 pixels.
                // Otherwise the view fills its parent.
                if(fitToVideoSize)
                    exoPlayerView?.updateLayoutParams<ViewGroup.LayoutParams> {
                        height = videoHeight ?: ViewGroup.LayoutParams.WRAP_CONTENT
                        width = videoWidth ?: ViewGroup.LayoutParams.WRAP_CONTENT

                    }
                else
                    exoPlayerView?.updateLayoutParams<ViewGroup.LayoutParams> {
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                    }

                // Fade out the transition view so it no longer covers the video, then start playback.
                transitionView?.animate()
                    ?.alpha(ALPHA_HIDDEN)
                    ?.setDuration(FADE_DURATION_MS)
                    ?.setListener(object : AnimatorListenerAdapter() {

                        // If the video view is hidden when the fade starts, it becomes the only
                        // visible content view.
                        override fun onAnimationStart(animation: Animator) {
                            super.onAnimationStart(animation)
                            exoPlayerView?.let {
                                if (it.isGone) {
                                    hideAllViewsExcept(exoPlayerView)
                                }
                            }
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            // playWhenReady is false, so this call is what starts the video, once
                            // the fade is over.
                            exoPlayer?.play()
                        }
                    })
                Timber.tag(TAG)
                    .i("onPlaybackStateChanged: ${exoPlayer?.currentMediaItem} ${exoPlayer?.getContentDuration()}")

            }
        }
    }

    /**
     * Reports the error to App Center Crashes, picks a readable message from the error code, and
     * moves on with goToNextAfterError.
     */
    override fun onPlayerError(error: PlaybackException) {
        Timber.tag(TAG).i("onPlayerError()")
        error.printStackTrace()
        Crashes.trackError(error)

        // Codes not listed get a generic message that ends with the numeric code.
        val userFriendlyErrorMessage = when (error.errorCode) {
            // Input/Output Errors
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED ->
                "A general input/output error occurred"

            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
                "The video file could not be found"

            // Network Errors
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                "There was a problem with the network connection"

            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Network connection timed out"

            // Decoding Errors
            PlaybackException.ERROR_CODE_DECODING_FAILED ->
                "Error decoding video"

            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
                "Failed to initialize video decoder"


            PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED ->
                "Video frame processor initialization failed"

            PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED ->
                "Failed to process video frames, please check the video format"

            // Parsing Errors
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
                "The video file appears to be damaged and cannot be played."

            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
                "This video's format is not compatible with our player."

            else -> "Can't play video due to an unexpected error \n${error.errorCode}"
        }

        // The toast is posted to the UI thread, while goToNextAfterError runs right away on the
        // calling thread.
        HandlerUtils.runOnUiThread {
            showErrorMessage(userFriendlyErrorMessage)
        }
        goToNextAfterError()
    }

    /**
     * Replaces the scope without cancelling the old one, so it is meant to follow releaseUiScope.
     * The stored job fields still refer to jobs of the old scope until new ones are launched.
     */
    fun restartScope() {
        uiScope = CoroutineScope(Dispatchers.Main)
    }

    companion object {
        private const val TAG = "PlaylistPlayer"
    }


}
