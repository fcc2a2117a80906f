package com.dalbedex.android_tv.presentation.base

import com.dalbedex.android_tv.observers.BaseEvent

/**
 * Interface for communicate fragment - activity
 */
interface OnFragmentInteractionListener {
    /**
     * Receives events a fragment passes up through sendEvent.
     */
    fun handleEvent(event: BaseEvent)
}
