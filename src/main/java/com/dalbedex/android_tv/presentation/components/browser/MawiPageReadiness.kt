/*
 * Pairs a parsed page state with document completion; unready states request recovery.
 */
package com.dalbedex.android_tv.presentation.components.browser

internal data class MawiPageReadiness(
    val state: MawiPageState,
    val documentComplete: Boolean
) {
    val shouldRecover: Boolean
        get() = state.isUnready
}
