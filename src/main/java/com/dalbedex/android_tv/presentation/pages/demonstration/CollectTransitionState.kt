/*
 * Feeds each view-model transition effect to a TransitionEffectCollector for this fragment.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

suspend fun DemonstrationFragment.collectTransitionState() {
    viewModel.transitionState.collect(TransitionEffectCollector(this))
}
