package com.dalbedex.android_tv.presentation.base

import androidx.annotation.StringRes

/**
 * Error callbacks accept a string resource id or a ready message.
 */
interface BaseView {

    /**
     * @param resource res.id
     */
    fun handleError(@StringRes resource: Int)

    /**
     * @param string error message
     */
    fun handleError(string: String)
}
