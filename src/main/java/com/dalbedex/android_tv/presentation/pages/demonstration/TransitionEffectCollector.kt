/*
 * Prepares the screen for the transition style chosen by the view model. Fade effects show the
 * overlay and paint it, the root and the player shutter in the fade colour. PlayerEventCollector
 * later fades that overlay out when the player is Ready.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import android.graphics.Color
import androidx.core.view.isVisible
import com.dalbedex.android_tv.client.enumerations.TransitionEffect
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class TransitionEffectCollector(
    private val owner: DemonstrationFragment
) : FlowCollector<TransitionEffect> {

    override suspend fun emit(value: TransitionEffect) {
        Timber.tag("DemonstrationFragment").d("Collected transition effect = $value")

        val binding = owner.binding
        when (value) {
            TransitionEffect.FadeThroughWhite -> {
                binding.transitionView.apply {
                    isVisible = true
                    setBackgroundColor(Color.WHITE)
                }
                binding.root.setBackgroundColor(Color.WHITE)
                binding.player.setShutterBackgroundColor(Color.WHITE)
            }

            TransitionEffect.FadeThroughBlack -> {
                binding.transitionView.apply {
                    isVisible = true
                    setBackgroundColor(Color.BLACK)
                }
                binding.root.setBackgroundColor(Color.BLACK)
                binding.player.setShutterBackgroundColor(Color.BLACK)
            }

            TransitionEffect.Cut -> {
                // Cut hides the overlay and whitens only the shutter, so the root keeps whatever
                // colour an earlier fade set.
                binding.transitionView.isVisible = false
                binding.player.setShutterBackgroundColor(Color.WHITE)
            }
        }
    }
}
