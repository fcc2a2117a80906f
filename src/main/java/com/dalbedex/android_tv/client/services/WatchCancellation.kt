package com.dalbedex.android_tv.client.services

import kotlinx.coroutines.awaitCancellation
import okhttp3.Call

// Suspends until the coroutine is cancelled, then cancels the HTTP call.
internal suspend fun watchCancellation(call: Call) {
    try {
        awaitCancellation()
    } finally {
        // Runs on normal return too, but awaitCancellation never returns, so this fires only on
        // cancellation.
        call.cancel()
    }
}
