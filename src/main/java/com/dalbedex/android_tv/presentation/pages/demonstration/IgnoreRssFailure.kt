package com.dalbedex.android_tv.presentation.pages.demonstration

/**
 * After a failed capture the copy is already freed, so nothing remains.
 */
private object IgnoreRssFailure : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) = Unit
}
