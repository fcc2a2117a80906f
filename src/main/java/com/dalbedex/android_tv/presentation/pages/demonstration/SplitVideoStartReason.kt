/*
 * Lists the three reasons a split-video start decision can record.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

internal enum class SplitVideoStartReason {
    BothReady,
    PeerFailed,
    Timeout
}
