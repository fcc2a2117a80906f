package com.dalbedex.android_tv.client.models

class Splash {

    private var invokeFunction: (() -> Unit)? = null

    /**
     * Gets or sets tag
     */
    var tag: String? = null

    /**
     * Sets the Invoke function
     * @param function Function
     */
    fun setInvokeFunction(function: () -> Unit) {
        // Replaces any previously stored function.
        this.invokeFunction = function
    }

    /**
     * Acts as if the splash was clicked, closing it
     * @param function Function
     */
    operator fun invoke(function: () -> Unit) {

        // The passed function is ignored; only the one stored by setInvokeFunction runs, and
        // nothing happens if none was set.
        invokeFunction?.invoke()
    }
}
