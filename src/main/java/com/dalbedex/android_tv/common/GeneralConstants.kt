/*
 * Holds two app-wide constants: a minute count and a default path label.
 */
package com.dalbedex.android_tv.common

object GeneralConstants {

    const val MAWiLoadingMinutesProcessAfterReboot = 2
    const val FUL_PATH_DEFAULT_TEXT = "Browse"
}
