/*
 * Exposes a single top-level compile-time string constant to any code importing it.
 */
package com.dalbedex.android_tv.observers.event

const val PAIRING_COMPLETED: String = "isRegisteredAndroidGroup"
