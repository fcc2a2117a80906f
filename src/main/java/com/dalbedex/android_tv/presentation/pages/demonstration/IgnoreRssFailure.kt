/*
 * Cancellation handler for a resumed null result, which holds nothing to release, so the cause is
 * ignored.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

internal object IgnoreRssFailure : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) = Unit
}
