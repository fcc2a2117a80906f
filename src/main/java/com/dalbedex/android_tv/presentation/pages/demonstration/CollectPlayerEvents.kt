/*
 * Feeds each player controller event to a PlayerEventCollector for this fragment.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

suspend fun DemonstrationFragment.collectPlayerEvents() {
    playerController.events.collect(PlayerEventCollector(this))
}
