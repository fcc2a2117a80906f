/*
 * Ignores whatever Throwable it receives; it is private, so only this file can use it.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

private object IgnoreRssDone : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) = Unit
}
