/*
 * Connects a DemonstrationFragment to its view model's flows and handles showing image slides.
 * Each collector runs in its own launched coroutine, so one that is suspended does not hold up the
 * others. collectLatest cancels the handling of a value once a newer one arrives.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.view.View
import com.dalbedex.android_tv.utils.extentions.getScreenSize
import com.microsoft.appcenter.utils.HandlerUtils
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * All collectors are children of the receiver scope, so they live and are cancelled together with
 * it.
 */
fun CoroutineScope.observeFlows(fragment: DemonstrationFragment) {
    launch { fragment.collectPlaybackState() }
    launch { fragment.collectPlayerEvents() }
    launch { fragment.collectTransitionState() }
    launch {
        fragment.viewModel.nextItemToPrepare.collectLatest {
            Timber.tag("DemonstrationFragment").d("Collected file = $it")
            val (screenWidth, screenHeight) = fragment.requireActivity().getScreenSize()
            // fetch only warms Picasso's cache at full-screen size, so a later load of the same
            // address at that size can be served from cache.
            Picasso.get().load(it).resize(screenWidth, screenHeight).fetch()
        }
    }
    launch {
        fragment.viewModel.rssState.collectLatest { state ->
            when (state) {
                is RssState.Idle -> fragment.hideRss()

                is RssState.Show -> {
                    fragment.showRss(
                        state.text,
                        state.textColor,
                        state.textSize,
                        state.scrollSpeed,
                        state.backgroundColor,
                        state.isSecondsShown,
                        state.direction,
                        state.clockFormat,
                        state.clockPosition,
                        state.isClockShown,
                        state.positionY,
                        state.rotationMode
                    )
                }

                is RssState.Error -> {
                    // The failed feed's ticker is removed; the error display is posted to the UI
                    // thread explicitly, unlike the other branches.
                    fragment.hideRss()
                    HandlerUtils.runOnUiThread { fragment.showErrorMessage(state.message) }
                }
            }
        }
    }
    launch {
        fragment.viewModel.timerState.collectLatest { state ->
            Timber.tag("DemonstrationFragment").d("Collected timer state = $state")

            val timerOverlay = fragment.binding.timerOverlay
            // An invisible state hides the overlay and returns early, so the timer text and static
            // state keep their last values until a visible state arrives.
            timerOverlay.visibility = if (!state.isVisible) View.GONE else View.VISIBLE

            if (!state.isVisible) return@collectLatest

            fragment.binding.tvTimerValue.text = state.timeText
            fragment.updateStaticTimerState(state)
        }
    }
}

/**
 * Hides every view but the image, then hands the wait of duration and the move to the next item to
 * the view model.
 */
suspend fun DemonstrationFragment.showImageThenNext(
    duration: Long,
) {
    val imageView = binding.image
    hideAllViewsExcept(imageView)

    viewModel.goToNextAfterDelay(duration)
}
