/*
 * Page states reported by the probe, each with a log label; only the first three count as unready
 * and request recovery.
 */
package com.dalbedex.android_tv.presentation.components.browser

internal enum class MawiPageState(val logValue: String, val isUnready: Boolean = false) {
    BOOTSTRAP_LOADING("bootstrap_loading", true),
    LOADING("loading", true),
    SCREEN_EMPTY("screen_empty", true),
    IMAGE("image"),
    SCREEN_OTHER("screen_other"),
    NO_SCREEN("no_screen"),
    UNAVAILABLE("unavailable")
}
