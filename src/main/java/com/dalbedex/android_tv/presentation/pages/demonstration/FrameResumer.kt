/*
 * When run, resumes the frame-waiting continuation with Unit, but only while it is active, so a
 * late or repeated run does not resume it twice.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import kotlinx.coroutines.CancellableContinuation

internal class FrameResumer(private val cont: CancellableContinuation<Unit>) : Runnable {
    override fun run() {
        if (cont.isActive) {
            cont.resume(Unit, IgnoreFrameCancel)
        }
    }
}
