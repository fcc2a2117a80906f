/*
 * Top-level constant holding the key "AppPref", usable from any package.
 */
package com.dalbedex.android_tv.presentation

const val APP_PREFERENCES_KEY = "AppPref"
