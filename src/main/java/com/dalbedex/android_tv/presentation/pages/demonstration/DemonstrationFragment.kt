package com.dalbedex.android_tv.presentation.pages.demonstration

import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.LayoutInflater
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.enumerations.TransitionEffect
import com.dalbedex.android_tv.client.enumerations.getCurrentRotationAngle
import com.dalbedex.android_tv.client.models.ClockFormat
import com.dalbedex.android_tv.client.models.ClockPosition
import com.dalbedex.android_tv.client.models.ScrollDirection
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.databinding.FragmentDemonstrationBinding
import com.dalbedex.android_tv.observers.BaseEvent
import com.dalbedex.android_tv.observers.ReconcilePlaylistPlaybackEvent
import com.dalbedex.android_tv.observers.ReleasePlaybackEvent
import com.dalbedex.android_tv.observers.ScheduleEvent
import com.dalbedex.android_tv.observers.SnapshotEvent
import com.dalbedex.android_tv.observers.UpdatePlaylistDataDynamicEvent
import com.dalbedex.android_tv.observers.UpdateTokenEvent
import com.dalbedex.android_tv.presentation.components.swipeDtectingLayout.SwipeDetectingLayout
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import com.dalbedex.android_tv.presentation.pages.Orientable
import com.dalbedex.android_tv.presentation.pages.wait.WaitingFragment
import com.dalbedex.android_tv.utils.extentions.getScreenSize
import com.dalbedex.android_tv.utils.addRssOverlay
import com.dalbedex.android_tv.utils.dispatchSnapshotToActivity
import com.dalbedex.android_tv.utils.rotateIfNeeded
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.File
import java.io.IOException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class DemonstrationFragment : Fragment(), Orientable {
    override fun getOrientationTargetView(): View? = _binding?.swipeDetectingLayout

    internal val viewModel: DemonstrationViewModel by viewModel()

    internal var _binding: FragmentDemonstrationBinding? = null
    internal val binding get() = requireNotNull(_binding)

    internal lateinit var playerController: PlayerController

    private var rssView: RssView? = null
    private var youtubeDurationListener: AbstractYouTubePlayerListener? = null

    internal var currentView: View? = null
    internal var isOnlyVideo: Boolean = false
    internal var splitPlaybackRenderer: SplitPlaybackRenderer? = null
    private var lastSnapshotGeometryLogKey: String? = null

    internal data class RssOverlaySource(val view: RssView, val positionY: Int, val rotationMode: ScreenRotationMode)

    private var rssOverlaySource: RssOverlaySource? = null

    /**
     * Only size changes matter here: a pure move keeps the percentage position valid, and reacting
     * to every layout pass would reposition needlessly.
     */
    private val playbackLayoutChangeListener = View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        val changed = (right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)
        if (changed) {
            // Re-position the RSS overlay when the playback area is resized
            rssOverlaySource?.view?.positionVerticallyByPercent(rssOverlaySource!!.positionY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Timber.tag(TAG).d("onCreateView() called")
        _binding = FragmentDemonstrationBinding.inflate(inflater, container, false)
        playerController = ExoPlayerController(requireContext())
        splitPlaybackRenderer = SplitPlaybackRenderer(
            container = binding.splitContentContainer,
            firstLaneContainer = binding.splitFirstLane,
            secondLaneContainer = binding.splitSecondLane,
        )
        initializeYoutubePlayer()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.tag(TAG).d("onViewCreated() called")
        super.onViewCreated(view, savedInstanceState)
        // Registered here and removed in onDestroyView so the listener shares the view's lifetime.
        binding.swipeDetectingLayout.addOnLayoutChangeListener(playbackLayoutChangeListener)
        enableSwiping()
        setupOrientation()
        setupObservers()
    }

    private fun setupOrientation() {
        viewLifecycleOwner.lifecycleScope.launch {
            if (requireActivity() is OriginActivity) {
                (requireActivity() as OriginActivity).setViewOrientation(SharedPreferencesManager.getRotationMode())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Timber.tag(TAG).d("onStart() called")
        // Events are received only between onStart and onStop; events posted while stopped are
        // missed unless they are sticky.
        EventBus.getDefault().register(this)
        playerController.initialize(viewLifecycleOwner, binding.player)
        viewModel.onPlaybackScreenStarted()
    }

    override fun onStop() {
        Timber.tag(TAG).d("onStop() called")
        // The view model is told first so it stops scheduling before the renderer and player are
        // torn down.
        viewModel.onPlaybackScreenStopped()
        splitPlaybackRenderer?.clear(reason = "fragment-stop")
        EventBus.getDefault().unregister(this)
        super.onStop()
        // The player is released after super.onStop(), unlike the other cleanup, which runs before
        // it.
        playerController.release()
    }

    override fun onDestroyView() {
        Timber.tag(TAG).d("onDestroyView() called")
        // Pending Picasso loads are cancelled so their callbacks cannot touch a destroyed view.
        Picasso.get().cancelRequest(binding.image)
        binding.swipeDetectingLayout.removeOnLayoutChangeListener(playbackLayoutChangeListener)
        rssView?.let { view ->
            binding.root.removeView(view)
            view.stopMarquee()
        }
        rssView = null
        rssOverlaySource = null
        splitPlaybackRenderer?.clear(reason = "destroy-view")
        splitPlaybackRenderer = null
        binding.browser.release()
        lastSnapshotGeometryLogKey = null
        binding.transitionView.clearAnimation()
        super.onDestroyView()
        // The binding is cleared last because the cleanup above still reads it.
        _binding = null
    }

    /**
     * Observe all necessary flows.
     */
    private fun setupObservers() {
        Timber.tag(TAG).i("setupObservers() called")

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection runs only while started and restarts on each return to STARTED.
                observeFlows(this@DemonstrationFragment)
            }
        }
    }

    internal fun updateStaticTimerState(uiState: TimerUiState) {
        // The tag holds the last applied config key; styling and positioning run again only when a
        // field differs. This code never writes the tag, so the comparison is always against the
        // value the view had before.
        val lastTimerState = binding.timerOverlay.tag as? String
        val currentTimerState =
                "${uiState.positionX}-${uiState.positionY}-${uiState.width}-${uiState.height}-${uiState.backgroundColor}-${uiState.textColor}"

        Timber.tag(TAG).d("Last timer config ID:$lastTimerState ")
        Timber.tag(TAG).d("Current timer config ID:$currentTimerState ")

        if (lastTimerState != currentTimerState) {
            //background & text color
            binding.timerOverlay.setBackgroundColor(parseRgbaString(uiState.backgroundColor) ?: Color.RED)
            binding.tvTimerValue.setTextColor(parseRgbaString(uiState.textColor) ?: Color.WHITE)

            // In portrait modes the content is rotated 90 degrees, so the root's width and height
            // swap roles for percentage math.
            val isRotated = when (viewModel.rotationMode.value) {
                ScreenRotationMode.Portrait, ScreenRotationMode.PortraitFlipped -> true
                ScreenRotationMode.Landscape, ScreenRotationMode.LandscapeFlipped -> false
            }

            // Posted so the root has been measured; before layout its size could be 0 and the
            // overlay would collapse to 1x1 px.
            binding.timerOverlay.post {
                positionTimerOverlayByPercent(uiState, isRotated)
            }
        }
    }

    /**
     * Positions the timer overlay using percentage-based coordinates.
     *
     * @param uiState       Contains x/y/width/height in percent.
     * @param isRotated   True if rotation has swapped width/height.
     */
    private fun positionTimerOverlayByPercent(
        uiState: TimerUiState,
        isRotated: Boolean
    ) {
        // Example: a root of 1920x1080, isRotated false, width 25% and x 90% give widthPx 480 and
        // xPx 1728, clamped to maxX 1440 so the overlay stays on screen.
        val root = binding.root
        val containerWidth = if (isRotated) root.height else root.width
        val containerHeight = if (isRotated) root.width else root.height

        val widthPercentCoerced = uiState.width.coerceIn(0, 100)
        val heightPercentCoerced = uiState.height.coerceIn(0, 100)

        // Clamped to at least 1 px so a 0% size still yields a valid layout size.
        var widthPx = (containerWidth * (widthPercentCoerced / 100f)).roundToInt().coerceAtLeast(1)
        var heightPx = (containerHeight * (heightPercentCoerced / 100f)).roundToInt().coerceAtLeast(1)

        val xPercentCoerced = uiState.positionX.coerceIn(0, 100)
        val yPercentCoerced = uiState.positionY.coerceIn(0, 100)
        var xPx = (containerWidth * (xPercentCoerced / 100f)).roundToInt()
        var yPx = (containerHeight * (yPercentCoerced / 100f)).roundToInt()

        val maxX = (containerWidth - widthPx).coerceAtLeast(0)
        val maxY = (containerHeight - heightPx).coerceAtLeast(0)

        xPx = xPx.coerceIn(0, maxX)
        yPx = yPx.coerceIn(0, maxY)

        // Existing params are reused when they are FrameLayout params, so other fields such as
        // gravity are kept.
        val layoutParams = binding.timerOverlay.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(widthPx, heightPx)

        layoutParams.width = widthPx
        layoutParams.height = heightPx
        layoutParams.leftMargin = xPx
        layoutParams.topMargin = yPx

        binding.timerOverlay.layoutParams = layoutParams
    }

    /**
     * Displays or updates an RSS overlay on top of the app content.
     *
     * This method creates a custom [RssView] instance, configures its layout, appearance, and scroll behavior,
     * and adds it to the screen’s root container. The RSS feed is rendered as a scrolling marquee
     * with optional clock display.
     *
     * The method supports 4 orientations based on [rotationMode]:
     * - Landscape: full width, bottom aligned
     * - Landscape Flipped: full width, top aligned
     * - Portrait: full height, left aligned
     * - Portrait Flipped: full height, right aligned
     *
     * The scroll direction is adjustable by [ScrollDirection].
     *
     * The clock position is adjustable by [ClockPosition].
     *
     * Any existing [RssView] instance is removed before creating a new one.
     *
     * @param text The RSS feed text content to display.
     * @param textColor Color of the scrolling text, as a color string.
     * @param textSize Text size.
     * @param scrollSpeed Marquee scrolling speed.
     * @param backgroundColor Background color of the RSS overlay.
     * @param isSecondsShown Whether the clock should display seconds.
     * @param direction The movement direction for the scrolling text animation.
     * @param clockFormat The time display format used for the clock.
     * @param clockPosition Where the clock is positioned within the scrolling view.
     * @param isClockShown If ```true``` clock will be shown.
     * @param positionY The vertical position of the RSS view on the screen, in percent.
     * @param rotationMode [ScreenRotationMode] enum.
     *
     * @see RssView for implementation details
     * @see ScrollDirection for direction options
     * @see ClockFormat for clock formatting
     * @see ClockPosition for clock placement
     * @see ScreenRotationMode for orientation options
     */
    @Suppress("LongParameterList")
    internal fun showRss(
        text: String,
        textColor: String,
        textSize: Float,
        scrollSpeed: Float,
        backgroundColor: String,
        isSecondsShown: Boolean,
        direction: ScrollDirection,
        clockFormat: ClockFormat,
        clockPosition: ClockPosition,
        isClockShown: Boolean,
        positionY: Int,
        rotationMode: ScreenRotationMode
    ) {
        // Remove the previous RSS view instance if it exists
        rssView?.let {
            binding.root.removeView(it)
            it.stopMarquee() // Stop scrolling animation if any
        }

        // Create a new RSS view instance
        rssView = RssView(requireContext()).apply {
            // Set layout properties for RSS view based on rotation mode
            id = R.id.rss
            val layoutParams = when (rotationMode) {
                ScreenRotationMode.Landscape -> FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.BOTTOM }

                ScreenRotationMode.LandscapeFlipped -> FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.TOP }

                ScreenRotationMode.Portrait -> FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ).apply { gravity = Gravity.START }

                ScreenRotationMode.PortraitFlipped -> FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ).apply { gravity = Gravity.END }
            }
            setLayoutParams(layoutParams)
            addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                val changed = (right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)
                // The identity check stops a removed RssView, whose listener is still registered,
                // from moving the overlay that replaced it.
                if (changed && rssView == this) {
                    rssOverlaySource?.view?.positionVerticallyByPercent(rssOverlaySource!!.positionY)
                }
            }
            // The source is recorded together with the view so later resizes and snapshots can
            // re-apply the same percentage position.
            rssOverlaySource = RssOverlaySource(this, positionY, rotationMode)
        }

        // Add the RSS view to the root layout
        binding.root.addView(rssView)

        // Parse colors
        val parsedTextColor = parseRgbaString(textColor) ?: Color.RED
        val parsedBackgroundColor = parseRgbaString(backgroundColor) ?: Color.WHITE

        // Start the marquee scrolling animation with the given parameters
        rssView?.startMarquee(
            text = text,
            textSize = textSize,
            textColor = parsedTextColor,
            backgroundColor = parsedBackgroundColor,
            scrollSpeed = scrollSpeed,
            showSeconds = isSecondsShown,
            direction = direction,
            clockFormat = clockFormat,
            clockPosition = clockPosition,
            isClockShown = isClockShown,
            rotationMode = rotationMode
        )

        // Set the vertical position of the RSS view
        rssView?.positionVerticallyByPercent(positionY)

        // Ensure the RSS view is visible
        rssView?.visibility = View.VISIBLE
    }

    /**
     * Parses a color string into an Android color integer.
     *
     * Supported formats:
     * - `rgba(r, g, b, a)` e.g. "rgba(255, 0, 0, 0.5)" → semi-transparent red
     * - `rgb(r, g, b)` e.g. "rgb(255, 0, 0)" → opaque red
     * - `#RRGGBB` hex, e.g. "#FF0000" → opaque red
     *
     * @param input The color string in one of the supported formats.
     * @return The parsed color as an Android [Int] color value, or `null` if the format is not recognized.
     */
    private fun parseRgbaString(input: String): Int? {
        // Regex for rgba(r, g, b, a)
        // Matches: rgba(255, 0, 0, 0.5)
        // Groups: 1=r, 2=g, 3=b, 4=alpha
        val rgbaRegex = Regex("rgba\\((\\d+),\\s*(\\d+),\\s*(\\d+),\\s*(\\d*\\.?\\d+)\\)")

        // Regex for rgb(r, g, b)
        // Matches: rgb(255, 0, 0)
        // Groups: 1=r, 2=g, 3=b
        val rgbRegex = Regex("rgb\\((\\d+),\\s*(\\d+),\\s*(\\d+)\\)")

        // Regex for hex color "#RRGGBB"
        // Matches: #FF0000
        // Group: 1=hex RRGGBB
        val hexRegex = Regex("#([A-Fa-f0-9]{6})")

        return when {
            rgbaRegex.matches(input) -> {
                // Extract RGBA components
                val (r, g, b, a) = rgbaRegex.find(input)!!.destructured
                // Convert alpha from 0.0–1.0 to 0–255
                val alpha = (a.toFloat() * 255).toInt()
                Color.argb(alpha, r.toInt(), g.toInt(), b.toInt())
            }
            rgbRegex.matches(input) -> {
                // Extract RGB components
                val (r, g, b) = rgbRegex.find(input)!!.destructured
                // Components are not range-checked; values above 255 go straight to Color.rgb.
                Color.rgb(r.toInt(), g.toInt(), b.toInt())
            }
            hexRegex.matches(input) -> {
                // Extract hex string without '#'
                val hex = hexRegex.find(input)!!.groupValues[1]
                // Convert pairs of hex digits to integers
                val r = hex.substring(0, 2).toInt(16)
                val g = hex.substring(2, 4).toInt(16)
                val b = hex.substring(4, 6).toInt(16)
                Color.rgb(r, g, b)
            }
            else -> null // Unrecognized format
        }
    }

    /**
     * Removes the currently visible [RssView] overlay from the screen.
     *
     * This method stops any ongoing scrolling animations, removes the view from its parent,
     * and clears the [rssView] reference to release resources.
     */
    internal fun hideRss() {
        // The references are cleared before removal so layout callbacks fired during removal see
        // no active overlay.
        rssView?.let { view ->
            rssView = null
            rssOverlaySource = null
            binding.root.removeView(view)   // Remove from parent layout
            view.stopMarquee()       // Stop scrolling animation
        }
    }

    /**
     * Displays the given image file on the screen using Picasso, applying configured transitions.
     *
     * - If the transition effect is `Cut`, the image loads immediately.
     * - Otherwise, it fades in using a custom transition animation.
     * - If screen size is invalid, it skips to the next content.
     *
     * @param file The image file to load and display.
     * @param duration How long to display the image, in milliseconds.
     */
    internal fun showImage(file: File, duration: Long) {
        Timber.tag(TAG).d("showImage() called. file = $file, duration = $duration")

        // A zero screen size would make Picasso's resize fail, so the item is skipped at once.
        val screenSize = requireActivity().getScreenSize()
        if (screenSize.first == 0 ||
            screenSize.second == 0) {
            Timber.tag(TAG).e("Screen size is zero or imageView is null. Unable to resize the image.")
            viewModel.goToNextAfterError()
            return
        }

        if (viewModel.transitionState.value == TransitionEffect.Cut) {
            Picasso.get()
                .load(file)
                .noFade()
                .resize(screenSize.first, screenSize.second)
                .into(binding.image, object : Callback {
                    override fun onSuccess() {
                        Timber.tag(TAG).i("showImage() onSuccess")
                        // The display timer starts only after the bitmap is in the view, so load
                        // time does not eat into the item's duration.
                        viewLifecycleOwner.lifecycleScope.launch { showImageThenNext(duration) }
                    }

                    override fun onError(e: Exception?) {
                        Timber.tag(TAG).e("showImage() onError")
                        e?.printStackTrace()
                        showErrorMessage(e)
                        viewModel.goToNextAfterError()
                    }
                })
        } else {
            // Non-Cut transitions fade the overlay in first; the listener loads the image and runs
            // the rest of the transition.
            binding.transitionView
                .animate()
                .alpha(ALPHA_VISIBLE)
                .setDuration(FADE_DURATION_MS)
                .setListener(createImageTransitionListener(file, screenSize, duration))
                .start()
        }
    }

    /**
     * Listener of the fade-in before an image: once the overlay covers the screen the image is
     * loaded; on success the overlay fades out and the image stays for [duration], on failure the
     * item is skipped.
     */
    private fun createImageTransitionListener(
        file: File,
        screenSize: Pair<Int, Int>,
        duration: Long
    ): AnimatorListenerAdapter = createAnimatorListenerAdapter(onEnd = {
        // The fade may end after the view is gone; nothing is loaded then.
        if (_binding != null) {
            Picasso.get()
                .load(file)
                .noFade()
                .resize(screenSize.first, screenSize.second)
                .into(binding.image, object : Callback {
                    override fun onSuccess() {
                        binding.transitionView.animate()
                            .alpha(ALPHA_HIDDEN)
                            .setDuration(FADE_DURATION_MS)
                            .setListener(ShowImageAnimatorListener(this@DemonstrationFragment))
                            .start()
                        viewLifecycleOwner.lifecycleScope.launch { showImageThenNext(duration) }
                    }

                    override fun onError(e: Exception?) {
                        Timber.tag(TAG).e("showImage() onError")
                        showErrorMessage(e)
                        viewModel.goToNextAfterError()
                    }
                })
        }
    })

    /**
     * Updates the video player's resize mode based on how to display the video content.
     *
     * @param fitToScreen If true, overrides [DemonstrationViewModel.fitToVideoSize] to enable fullscreen fitting.
     */
    internal fun updateVideoResizeMode(fitToScreen: Boolean) {
        binding.player.resizeMode =
            when {
                // Either flag alone chooses FILL, which stretches or crops to the view; otherwise
                // FIT letterboxes.
                fitToScreen ||
                        viewModel.fitToVideoSize -> AspectRatioFrameLayout.RESIZE_MODE_FILL

                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
    }

    /**
     * Prepares and starts video playback using ExoPlayer.
     *
     * - Loads the given [file] as a media item.
     * - Schedules a delay before proceeding to the next content item.
     * - Applies resize mode based on [fitToScreen] and [DemonstrationViewModel.fitToVideoSize].
     *
     * @param file The video file to play.
     * @param requiredDuration Minimum required time before moving to the next item, in milliseconds.
     * @param fitToScreen Whether the video should be scaled to fill the screen.
     */
    internal fun playVideo(file: File, requiredDuration: Long, fitToScreen: Boolean) {
        Timber.tag(TAG).d("playVideo() called.")

        viewLifecycleOwner.lifecycleScope.launch {
            runVideoPlayback(file, requiredDuration, fitToScreen)
        }
    }

    /**
     * Builds the media item (size, duration and fit flag for ExoPlayerController) off the main
     * thread and hands it to the player. With a fade transition the overlay covers the screen
     * first; the player's Ready event fades it out again.
     */
    private suspend fun runVideoPlayback(file: File, requiredDuration: Long, fitToScreen: Boolean) {
        val mediaItem = withContext(Dispatchers.IO) {
            MediaInfoProvider.buildMediaItemWithMeta(file, requiredDuration, fitToScreen)
        }
        if (viewModel.transitionState.value == TransitionEffect.Cut) {
            playerController.playMediaItem(mediaItem, isCutTransition = true)
        } else {
            binding.transitionView.animate()
                .alpha(ALPHA_VISIBLE)
                .setDuration(FADE_DURATION_MS)
                .setListener(createAnimatorListenerAdapter(onEnd = {
                    playerController.playMediaItem(mediaItem, isCutTransition = false)
                }))
                .start()
        }
    }

    /**
     * Loads and optionally auto-scrolls a PDF file, applying configured timing and behavior.
     *
     * - Starts auto-scroll if enabled and duration is specified.
     * - Schedules a delay before proceeding to the next content.
     *
     * @param file The PDF file to display.
     * @param isAutoScrollEnabled Whether auto-scroll should be started.
     * @param scrollDuration Duration of auto-scroll in seconds, or null to skip.
     * @param duration Minimum display duration before moving on, in milliseconds.
     * @param initialPageIndex The 0-based index of the page that should be shown first.
     */
    internal fun loadPdfFile(
        file: File,
        isAutoScrollEnabled: Boolean,
        scrollDuration: Int?,
        duration: Long,
        initialPageIndex: Int
    ) {
        Timber.tag(TAG).d("loadPdfFile() called. File = $file, duration = $duration, pdfScrollSeconds = $scrollDuration, enablePdfAutoScroll = $isAutoScrollEnabled")

        binding.pdf.run {
            // Posted so the PDF view is laid out before opening; the descriptor is opened on the
            // main thread at that point.
            post {
                val fileDescriptor = try {
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                } catch (e: IOException) {
                    Timber.tag(TAG).e(e, "Unable to open PDF: ${file.path}")
                    viewModel.goToNextAfterError()
                    return@post
                }
                openPdf(
                    fileDescriptor = fileDescriptor,
                    initialPageIndex = initialPageIndex,
                    onLoad = {
                        Timber.tag(TAG).d("PDF opened successfully: ${file.path}")

                        if (isAutoScrollEnabled &&
                            scrollDuration != null) {
                            // scrollDuration is in seconds while the auto-scroll takes
                            // milliseconds: 30 gives 30000.
                            this.startAutoScroll(scrollDuration * 1000L)
                        }

                        hideAllViewsExcept(this)
                    },
                )
            }
        }

        // The advance timer starts at once, independent of when the PDF finishes opening, so slow
        // opening shortens the visible time.
        viewModel.goToNextAfterDelay(duration)
    }

    /**
     * Loads and displays the given web URL in the browser view.
     *
     * - Applies the specified [zoomLevel].
     * - Schedules advancing to the next content after [duration].
     *
     * @param url The URL to load.
     * @param zoomLevel The zoom level to apply (percentage).
     * @param duration Minimum display time before moving on, in milliseconds.
     */
    internal fun showWebPage(url: String, zoomLevel: Int, duration: Long) {
        Timber.tag(TAG).d("showWebPage() called. url = $url, zoomLevel = $zoomLevel, duration = $duration")
        binding.browser.loadSafety(url, zoomLevel)
        // The advance timer starts after the load call, not after the page finishes loading.
        hideAllViewsExcept(binding.browser)
        viewModel.goToNextAfterDelay(duration)
    }

    /**
     * Plays a YouTube video using the provided video ID.
     *
     * - Hides all views except the YouTube player.
     * - Sets a listener that starts playback once the video is cued.
     * - Schedules content advancement after [requiredDuration] once playback starts.
     *
     * @param videoId The YouTube video ID to play.
     * @param requiredDuration Minimum display time before moving on, in milliseconds.
     */
    internal fun playYoutubeVideo(videoId: String, requiredDuration: Long) {
        Timber.tag(TAG).d("YOUTUBE1: playYoutubeVideo() called. videoId = $videoId, playbackDuration = $requiredDuration")
        binding.youtubePlayer.run {
            hideAllViewsExcept(this)
            getYouTubePlayerWhenReady(object : YouTubePlayerCallback {
                override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
                    // The previous item's listener is removed first; otherwise its PLAYING handler
                    // would schedule its own advance on top of the new one.
                    youtubeDurationListener?.let { youTubePlayer.removeListener(it) }

                    youtubeDurationListener = getYoutubeDurationListener(requiredDuration)
                    // cueVideo does not autoplay; the listener calls play() on VIDEO_CUED.
                    youTubePlayer.cueVideo(videoId, 0f)
                    youtubeDurationListener?.let { youTubePlayer.addListener(it) }
                }
            })
        }
    }

    /**
     * Creates a YouTube player event listener that listens for playback state changes.
     *
     * - Automatically plays the video once cued.
     * - Starts content advancement when playback begins.
     *
     * @param duration The time to wait after playback starts before moving to the next content.
     * @return An [AbstractYouTubePlayerListener] handling playback state transitions.
     */
    private fun getYoutubeDurationListener(duration: Long) = object : AbstractYouTubePlayerListener() {
        override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
            Timber.tag(TAG).d("YOUTUBE1: onStateChange() called with: state = $state")

            when (state) {
                PlayerConstants.PlayerState.VIDEO_CUED -> youTubePlayer.play()
                // The advance timer starts at PLAYING, so buffering before playback does not
                // count. Every return to PLAYING, such as after a stall, calls goToNextAfterDelay
                // again.
                PlayerConstants.PlayerState.PLAYING -> viewModel.goToNextAfterDelay(duration)
                else -> {}
            }
        }
    }

    /**
     * Initializes the YouTube player view and binds it to the lifecycle.
     *
     * Sets up an empty player listener to handle events as needed.
     */
    private fun initializeYoutubePlayer() {
        // The player view observes the fragment lifecycle, not the view lifecycle, so it follows
        // the fragment's own start and stop events.
        lifecycle.addObserver(binding.youtubePlayer)

        val listener = newYouTubePlayerListener()
        binding.youtubePlayer.initialize(listener)
    }

    private fun newYouTubePlayerListener() = object : AbstractYouTubePlayerListener() {}

    /**
     * Handed the page's YouTube player while another kind of item is shown, so the video stops.
     */
    internal inner class YouTubePlayerReadyCallback : YouTubePlayerCallback {
        override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
            youTubePlayer.pause()
        }
    }

    /**
     * Replaces the current fragment with [WaitingFragment] to display a waiting state.
     * Logs the transition event.
     */
    internal fun navigateToWaiting() {
        Timber.tag(TAG).i("navigateToWaiting() called")
        requireActivity().supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, WaitingFragment())
            .commit()
    }

    fun createAnimatorListenerAdapter(
        onStart: () -> Unit = {},
        onEnd: () -> Unit = {},
    ): AnimatorListenerAdapter = AnimatorCallbacksAdapter(onStart, onEnd)

    /**
     * Displays an error message to the user via a [Toast].
     *
     * The message passed to the Toast will be the [Exception.message], if available.
     *
     * @param exception The exception to derive the error message from. May be null.
     */
    private fun showErrorMessage(exception: Exception?) {
        Timber.tag(TAG).e("showErrorMessage() called")
        exception?.stackTraceToString()

        val toast = Toast.makeText(requireContext(), exception?.message, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    internal fun showErrorMessage(message: String) {
        Timber.tag(TAG).e("showErrorMessage() called with message:$message")

        val toast = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Hides the currently shown content view and shows the specified [view] instead.
     * If [view] is already the current view and visible, nothing is changed.
     *
     * @param view The view that should remain visible.
     */
    fun hideAllViewsExcept(view: View) {
        // Returning early avoids a GONE/VISIBLE toggle that would flicker the view being shown
        // again.
        if (view == currentView && view.isVisible) return

        Timber.tag(TAG).d("hideAllExcept $view")

        // Only the previous current view is hidden; other views made visible by another path stay
        // visible.
        currentView?.visibility = View.GONE
        view.visibility = View.VISIBLE
        currentView = view
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleEvent(event: BaseEvent) {
        Timber.tag(TAG).i("Called handleEvent() called with: event = $event")
        when (event) {
            is ScheduleEvent -> handleScheduleEvent()
            is UpdateTokenEvent -> handleTokenEvent()
            is ReleasePlaybackEvent -> Timber.tag(TAG).i("ReleasePlaybackEvent handled")
            is UpdatePlaylistDataDynamicEvent -> handleUpdatePlaylistDynamicEvent()
            is ReconcilePlaylistPlaybackEvent -> viewModel.reconcilePlaylistPlayback(reason = "schedule-sync")
            is SnapshotEvent -> handleSnapshotEvent()
        }
    }

    // Captures the current content view; the bitmap work runs on the default dispatcher.
    private fun handleSnapshotEvent() {
        Timber.tag(TAG).d("Handle snapshot event")

        viewLifecycleOwner.lifecycleScope.launch {
            val viewToCapture = currentView
            if (viewToCapture == null) {
                Timber.tag(TAG).w("handleSnapshotEvent: current view is null")
                return@launch
            }

            // Only split captures wait for layout; other views are captured as they stand, apart
            // from the size check below.
            if (isSplitCapture(viewToCapture) &&
                !awaitSnapshotLayout(viewToCapture)
            ) {
                return@launch
            }

            // A zero-sized view cannot produce a bitmap, so the event is dropped instead of
            // retried.
            if (viewToCapture.width <= 0 || viewToCapture.height <= 0) {
                Timber.tag(TAG).w("handleSnapshotEvent: view has invalid size: ${viewToCapture.width}x${viewToCapture.height}")
                return@launch
            }

            val rotationMode = SharedPreferencesManager.getRotationMode()
            val captureSpec = createSnapshotCaptureSpec(viewToCapture, rotationMode)
            // The geometry is logged only when rotation or capture bounds change, so repeated
            // snapshots do not flood the log.
            val geometryLogKey = "$rotationMode|$captureSpec"
            if (lastSnapshotGeometryLogKey != geometryLogKey) {
                lastSnapshotGeometryLogKey = geometryLogKey
                Timber.tag(SPLIT_PLAYBACK_TAG).i(
                    "event=snapshot_capture_geometry rotation=%s path=%s view=%sx%s source=%s destination=%sx%s",
                    rotationMode,
                    captureSpec.path,
                    viewToCapture.width,
                    viewToCapture.height,
                    captureSpec.sourceRect.toShortString(),
                    captureSpec.destinationWidth,
                    captureSpec.destinationHeight,
                )
            }

            // Include the RSS overlay only if it is the active one and currently shown
            val source = rssOverlaySource
            // A stale overlay reference, one replaced by a newer RssView or hidden, is left out so
            // it is not drawn into the snapshot.
            val rssSourceForCapture =
                source?.takeIf {
                    rssView === it.view && it.view.isShown
                }

            // The window is read on the main thread before switching dispatchers, because
            // requireActivity() must not run off the main thread.
            val window = requireActivity().window

            withContext(Dispatchers.Default) {
                renderSnapshot(
                    captureSpec = captureSpec,
                    viewToCapture = viewToCapture,
                    rotationMode = rotationMode,
                    rssSourceForCapture = rssSourceForCapture,
                    window = window
                )
            }
        }
    }

    /**
     * Copies the captured view's window area, turns it to the logical orientation where the spec
     * asks, lays the RSS overlay's own surface copy over it and hands the result to the activity.
     * A failed window copy sends nothing.
     */
    private suspend fun renderSnapshot(
        captureSpec: SnapshotCaptureSpec,
        viewToCapture: View,
        rotationMode: ScreenRotationMode,
        rssSourceForCapture: RssOverlaySource?,
        window: Window,
    ) {
        val handler = Handler(Looper.getMainLooper())
        val dst = Bitmap.createBitmap(
            captureSpec.destinationWidth,
            captureSpec.destinationHeight,
            Bitmap.Config.ARGB_8888
        )
        val result = suspendCancellableCoroutine<Int> { continuation ->
            try {
                PixelCopy.request(
                    window,
                    captureSpec.sourceRect,
                    dst,
                    MainBitmapPixelCopyListener(continuation, this, dst),
                    handler
                )
            } catch (e: Exception) {
                Timber.tag(SPLIT_PLAYBACK_TAG).w(e, "event=snapshot_capture_exception path=%s", captureSpec.path)
                continuation.resume(PIXEL_COPY_EXCEPTION, RecycleBitmapOnFailure(this, dst))
            }
        }
        if (result != PixelCopy.SUCCESS) {
            Timber.tag(SPLIT_PLAYBACK_TAG).w(
                "event=snapshot_capture_failure path=%s view=%s result=%s(%s)",
                captureSpec.path,
                viewToCapture.javaClass.simpleName,
                pixelCopyResultName(result),
                result
            )
            dst.recycleSafely()
            return
        }
        val main = dst.normalizeSnapshotOrientation(captureSpec, rotationMode)
        val rssBitmap = rssSourceForCapture?.let { captureRssOverlay(it, handler) }
        val snapshot = if (rssSourceForCapture != null && rssBitmap != null) {
            main.addRssOverlay(rssBitmap, rssSourceForCapture.positionY.toFloat()).also {
                if (it !== main) main.recycleSafely()
                rssBitmap.recycleSafely()
            }
        } else {
            main
        }
        dispatchSnapshotToActivity(snapshot)
    }

    /** The RSS view draws on its own surface, which a window copy leaves out; null when it fails. */
    private suspend fun captureRssOverlay(source: RssOverlaySource, handler: Handler): Bitmap? {
        val view = source.view
        if (view.width <= 0 || view.height <= 0) return null
        val copy = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        return withTimeoutOrNull(RSS_CAPTURE_TIMEOUT_MS) {
            suspendCancellableCoroutine<Bitmap?> { continuation ->
                try {
                    PixelCopy.request(
                        view,
                        copy,
                        RssPixelCopyListener(continuation, this@DemonstrationFragment, copy, source),
                        handler
                    )
                } catch (e: Exception) {
                    copy.recycleSafely()
                    continuation.resume(null, IgnoreRssFailure)
                }
            }
        }
    }

    /**
     * Returns true only when rotation, the captured view, the split container and any RSS overlay
     * have all finished layout; otherwise waits one pre-draw pass and checks everything again.
     */
    private suspend fun awaitSnapshotLayout(viewToCapture: View): Boolean {
        val orientationTarget = binding.swipeDetectingLayout
        val expectedRotation = SharedPreferencesManager.getRotationMode().getCurrentRotationAngle()
        // Capturing before the orientation target reaches the stored rotation would save a frame
        // with the old geometry, so the snapshot is skipped instead of waited for.
        if (!orientationTarget.rotation.matchesRotation(expectedRotation)) {
            Timber.tag(SPLIT_PLAYBACK_TAG).i(
                "event=snapshot_capture_skipped reason=rotation-not-applied expected=%s actual=%s",
                expectedRotation,
                orientationTarget.rotation,
            )
            return false
        }

        val isSplitCapture = isSplitCapture(viewToCapture)
        val splitLayoutPending =
            isSplitCapture &&
                binding.splitContentContainer.isLayoutRequested
        val rssReady = isRssOverlayReady()
        // Fast path: nothing is pending, so no frame wait is needed.
        if (!orientationTarget.isLayoutRequested &&
            !viewToCapture.isLayoutRequested &&
            !splitLayoutPending &&
            rssReady
        ) {
            return true
        }

        // A detached view never gets a pre-draw callback, so waiting here would suspend forever.
        if (!orientationTarget.isAttachedToWindow) {
            Timber.tag(SPLIT_PLAYBACK_TAG).i("event=snapshot_capture_skipped reason=orientation-view-detached")
            return false
        }

        // Suspends until the next pre-draw of the orientation target; cancelling the coroutine
        // removes the listener so it cannot resume a finished continuation.
        suspendCancellableCoroutine<Unit> { continuation ->
            val resumeAfterFrame =
                FrameResumer(continuation)
            val listener =
                OneShotPreDrawListener.add(
                    orientationTarget,
                    PreDrawRunnable(orientationTarget, orientationTarget, resumeAfterFrame),
                )
            continuation.invokeOnCancellation(
                AwaitSnapshotLayoutCleanup(listener, orientationTarget, resumeAfterFrame)
            )
        }

        // The rotation mode is read again because it may have changed during the frame wait.
        val currentRotation = SharedPreferencesManager.getRotationMode().getCurrentRotationAngle()
        // Everything is re-checked after the wait: the current view may have been swapped, or the
        // layout invalidated again, while suspended.
        val ready =
            currentView === viewToCapture &&
                orientationTarget.rotation.matchesRotation(currentRotation) &&
                viewToCapture.isAttachedToWindow &&
                !orientationTarget.isLayoutRequested &&
                !viewToCapture.isLayoutRequested &&
                (!isSplitCapture ||
                    (binding.splitContentContainer.isAttachedToWindow &&
                        !binding.splitContentContainer.isLayoutRequested)) &&
                isRssOverlayReady()

        if (!ready) {
            Timber.tag(SPLIT_PLAYBACK_TAG).i(
                "event=snapshot_capture_skipped reason=geometry-changed-during-layout expected=%s actual=%s",
                currentRotation,
                orientationTarget.rotation,
            )
        }
        return ready
    }

    private fun Float.matchesRotation(expected: Float): Boolean {
        // Folds any angle into [0, 360) before comparing, so -90 and 270 match; the extra +360
        // handles negative remainders, e.g. -90 % 360 = -90, then +360 = 270, then % 360 = 270.
        val normalizedActual = ((this % FULL_ROTATION_DEGREES) + FULL_ROTATION_DEGREES) % FULL_ROTATION_DEGREES
        val normalizedExpected = ((expected % FULL_ROTATION_DEGREES) + FULL_ROTATION_DEGREES) % FULL_ROTATION_DEGREES
        // The tolerance absorbs float drift from animated rotation; a wrap-around pair such as
        // 359.95 and 0.0 still differs by about 359.95 and does not match.
        return abs(normalizedActual - normalizedExpected) < ROTATION_TOLERANCE_DEGREES
    }

    internal fun Bitmap.normalizeSnapshotOrientation(
        captureSpec: SnapshotCaptureSpec,
        rotationMode: ScreenRotationMode,
    ): Bitmap {
        // Only the transformed split-video path captures in screen orientation and needs rotating
        // back to the logical orientation.
        if (!captureSpec.normalizeToLogicalOrientation) return this

        val normalized =
            this.rotateIfNeeded(rotationMode.getCurrentRotationAngle())
        // rotateIfNeeded may return the same bitmap; the source is recycled only when a new one
        // was made, so the returned bitmap stays usable.
        if (normalized !== this) {
            this.recycleSafely()
        }
        return normalized
    }

    /**
     * Guards against recycling twice when several cleanup paths reach the same bitmap.
     */
    internal fun Bitmap.recycleSafely() {
        if (!isRecycled) {
            recycle()
        }
    }

    /** The same for the snapshot helper classes, which call it with the bitmap as argument. */
    @JvmName("recycleBitmapSafely")
    internal fun recycleSafely(bitmap: Bitmap) = bitmap.recycleSafely()

    internal data class SnapshotCaptureSpec(
        val sourceRect: Rect,
        val destinationWidth: Int,
        val destinationHeight: Int,
        val path: String,
        val normalizeToLogicalOrientation: Boolean,
    )

    private fun createSnapshotCaptureSpec(
        viewToCapture: View,
        rotationMode: ScreenRotationMode,
    ): SnapshotCaptureSpec {
        /**
         * Rotated split video is captured from its on-screen transformed bounds; Landscape and
         * non-video captures use the plain window rectangle.
         */
        val shouldUseTransformedBounds =
            isSplitVideoCapture(viewToCapture) &&
                rotationMode != ScreenRotationMode.Landscape
        if (shouldUseTransformedBounds) {
            val transformedBounds = Rect()
            val hasTransformedBounds = viewToCapture.getGlobalVisibleRect(transformedBounds)
            // getGlobalVisibleRect returns false or an empty rect when the view is off-screen; the
            // code then falls back to the legacy window rectangle.
            if (hasTransformedBounds &&
                transformedBounds.width() > 0 &&
                transformedBounds.height() > 0
            ) {
                return SnapshotCaptureSpec(
                    sourceRect = transformedBounds,
                    destinationWidth = transformedBounds.width(),
                    destinationHeight = transformedBounds.height(),
                    path = SNAPSHOT_PATH_TRANSFORMED_SPLIT_VIDEO,
                    normalizeToLogicalOrientation = true,
                )
            }

            Timber.tag(SPLIT_PLAYBACK_TAG).w(
                "event=snapshot_capture_bounds_invalid rotation=%s view=%sx%s transformed=%s",
                rotationMode,
                viewToCapture.width,
                viewToCapture.height,
                transformedBounds.toShortString(),
            )
        }

        /**
         * Legacy path: the source is the untransformed window rectangle. Destination sizes are
         * clamped to at least 1 so bitmap creation never gets a zero dimension.
         */
        val location = IntArray(2)
        viewToCapture.getLocationInWindow(location)
        return SnapshotCaptureSpec(
            sourceRect =
                Rect(
                    location[0],
                    location[1],
                    location[0] + viewToCapture.width,
                    location[1] + viewToCapture.height,
                ),
            destinationWidth = viewToCapture.width.coerceAtLeast(1),
            destinationHeight = viewToCapture.height.coerceAtLeast(1),
            path = SNAPSHOT_PATH_LEGACY,
            normalizeToLogicalOrientation = false,
        )
    }

    /**
     * Recursive depth-first search; returns on the first PlayerView found in the subtree.
     */
    private fun containsPlayerView(view: View): Boolean {
        if (view is PlayerView) return true
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                if (containsPlayerView(view.getChildAt(index))) return true
            }
        }
        return false
    }

    private fun isSplitVideoCapture(view: View): Boolean {
            return isSplitCapture(view) && containsPlayerView(view)
    }

    private fun isSplitCapture(view: View): Boolean {
        return view === binding.splitContainer
    }

    /**
     * No overlay counts as ready. An overlay that is present must be the current one, attached,
     * laid out and non-empty, or the captured frame would lack it or show it half placed.
     */
    private fun isRssOverlayReady(): Boolean {
        val source = rssOverlaySource ?: return true
        val view = source.view
        return rssView === view &&
            view.isAttachedToWindow &&
            !view.isLayoutRequested &&
            view.width > 0 &&
            view.height > 0
    }

    internal fun pixelCopyResultName(result: Int): String =
        when (result) {
            PixelCopy.SUCCESS -> "SUCCESS"
            PixelCopy.ERROR_UNKNOWN -> "ERROR_UNKNOWN"
            PixelCopy.ERROR_TIMEOUT -> "ERROR_TIMEOUT"
            PixelCopy.ERROR_SOURCE_NO_DATA -> "ERROR_SOURCE_NO_DATA"
            PixelCopy.ERROR_SOURCE_INVALID -> "ERROR_SOURCE_INVALID"
            PixelCopy.ERROR_DESTINATION_INVALID -> "ERROR_DESTINATION_INVALID"
            PIXEL_COPY_EXCEPTION -> "EXCEPTION"

            else -> "UNKNOWN"
        }

    private fun handleUpdatePlaylistDynamicEvent() {
        Timber.tag(TAG).i("UpdatePlaylistDataDynamicEvent handled")
        viewModel.retrievePlaylist()
    }

    private fun handleScheduleEvent() {
        Timber.tag(TAG).i("ScheduleEvent handled")
        viewModel.retrievePlaylist()
    }

    private fun handleTokenEvent() {
        Timber.tag(TAG).i("UpdateTokenEvent handled")
        viewModel.updateToken()
    }

    /**
     * Enables swipe gesture detection on the [SwipeDetectingLayout].
     *
     * Assigns the swipe listener to handle user interaction for navigation.
     */
    private fun enableSwiping() {
        binding.swipeDetectingLayout.onSwipeListener = createOnSwipeListener()
        binding.swipeDetectingLayout.onVerticalSwipeListener = createSplitPdfVerticalSwipeListener()
    }

    /**
     * Creates a [SwipeDetectingLayout.OnSwipeListener] for handling user swipe gestures.
     *
     * - Swipe Left / Swipe Right → Navigate between playlist items.
     * - Swipe Up / Swipe Down → Navigate PDF pages.
     *
     * @return The configured swipe listener.
     */
    private fun createOnSwipeListener(): SwipeDetectingLayout.OnSwipeListener {
        return object : SwipeDetectingLayout.OnSwipeListener {
            override fun onSwipeLeft() {
                Timber.tag(TAG).i("onSwipeLeft() called")
                viewModel.playNextByTouch()
            }

            override fun onSwipeRight() {
                Timber.tag(TAG).i("onSwipeRight() called")
                viewModel.playPreviousByTouch()
            }

            override fun onSwipeUp() {
                Timber.tag(TAG).i("onSwipeUp() called")

                if (!viewModel.isTouchAllowedForCurrentItem()) {
                    Timber.tag(SPLIT_PLAYBACK_TAG)
                        .i("event=single_pdf_swipe_ignored reason=touch-not-allowed direction=next")
                    return
                }

                binding.pdf.showNextPage()
            }

            override fun onSwipeDown() {
                Timber.tag(TAG).i("onSwipeDown() called")

                if (!viewModel.isTouchAllowedForCurrentItem()) {
                    Timber.tag(SPLIT_PLAYBACK_TAG)
                        .i("event=single_pdf_swipe_ignored reason=touch-not-allowed direction=previous")
                    return
                }

                binding.pdf.showPreviousPage()
            }
        }
    }

    /**
     * Creates a vertical swipe listener that forwards PDF swipe gestures
     * to the active split renderer when a split layout is visible.
     */
    private fun createSplitPdfVerticalSwipeListener(): SwipeDetectingLayout.OnVerticalSwipeListener =
        object : SwipeDetectingLayout.OnVerticalSwipeListener {
            override fun onSwipeUp(startX: Float, startY: Float): Boolean =
                handleSplitPdfSwipe(startX, startY, showNext = true)

            override fun onSwipeDown(startX: Float, startY: Float): Boolean =
                handleSplitPdfSwipe(startX, startY, showNext = false)
        }

    private fun handleSplitPdfSwipe(
        startX: Float,
        startY: Float,
        showNext: Boolean,
    ): Boolean {
        // Gestures are consumed (true) when touch is not allowed, so the layout does not treat
        // them as horizontal swipes.
        if (!viewModel.isTouchAllowedForCurrentItem()) {
            Timber.tag(SPLIT_PLAYBACK_TAG).i(
                "event=split_pdf_gesture_ignored reason=touch-not-allowed direction=%s",
                if (showNext) "next" else "previous",
            )
            return true
        }

        // Returning false outside split playback lets the layout fall back to its normal swipe
        // handling.
        val splitState = viewModel.playbackState.value as? PlaybackState.Split ?: return false
        if (currentView != binding.splitContainer || binding.splitContainer.visibility != View.VISIBLE) {
            Timber.tag(SPLIT_PLAYBACK_TAG).i(
                "event=pdf_gesture parentId=%s direction=%s result=ignored reason=split-view-not-active",
                splitState.parentItemId,
                if (showNext) "next" else "previous",
            )
            return true
        }

        val renderer = splitPlaybackRenderer
        if (renderer == null) {
            Timber.tag(SPLIT_PLAYBACK_TAG).i(
                "event=pdf_gesture parentId=%s direction=%s result=ignored reason=renderer-unavailable",
                splitState.parentItemId,
                if (showNext) "next" else "previous",
            )
            return true
        }

        // Map the touch point into the split content container's coordinates
        val splitPointInWindow = Rect(
            startX.roundToInt(),
            startY.roundToInt(),
            startX.roundToInt() + 1,
            startY.roundToInt() + 1
        )
        // This throws if the split container is not a descendant of the swipe layout.
        binding.swipeDetectingLayout.offsetRectIntoDescendantCoords(binding.splitContentContainer, splitPointInWindow)
        if (showNext) {
            renderer.showNextPdfPageAt(splitState.parentItemId, splitPointInWindow.left.toFloat(), splitPointInWindow.top.toFloat())
        } else {
            renderer.showPreviousPdfPageAt(splitState.parentItemId, splitPointInWindow.left.toFloat(), splitPointInWindow.top.toFloat())
        }
        return true
    }
    companion object {
        private const val TAG = "DemonstrationFragment"
        private const val ALPHA_VISIBLE = 1f
        private const val ALPHA_HIDDEN = 0f
        private const val FADE_DURATION_MS = 500L
        private const val PIXEL_COPY_EXCEPTION = -1
        private const val RSS_CAPTURE_TIMEOUT_MS = 1_000L
        private const val SPLIT_PLAYBACK_TAG = "SplitPlayback"
        private const val SNAPSHOT_PATH_LEGACY = "legacy_window"
        private const val SNAPSHOT_PATH_TRANSFORMED_SPLIT_VIDEO = "transformed_split_video"
        private const val FULL_ROTATION_DEGREES = 360f
        private const val ROTATION_TOLERANCE_DEGREES = 0.1f
    }
}
