/*
 * Transition styles that fade through white or black or cut directly, and TAG is a constant label.
 */
package com.dalbedex.android_tv.client.enumerations

enum class TransitionEffect {
    FadeThroughWhite,
    FadeThroughBlack,
    Cut;

    companion object {
        const val TAG = "Transition"
    }
}
