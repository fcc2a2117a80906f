/*
 * Reads the saved connection settings from the private "AppPref" preferences on every call, so a
 * request interceptor that calls it picks up changed values without a restart.
 */
package com.dalbedex.android_tv.di

import android.content.Context
import com.dalbedex.android_tv.data.ConnectionConfigs

object ConnectionConfigsHelper {
    private const val SCHEME_KEY = "scheme"
    private const val BASE_URL_KEY = "url"
    private const val IP_KEY = "ip"
    private const val PORT_KEY = "port"

    fun get(context: Context): ConnectionConfigs {
        val appPref = context.getSharedPreferences("AppPref", Context.MODE_PRIVATE)
        // A missing key becomes an empty string, never null, so callers check for emptiness.
        return ConnectionConfigs(
            scheme = appPref.getString(SCHEME_KEY, "") ?: "",
            url = appPref.getString(BASE_URL_KEY, "") ?: "",
            ip = appPref.getString(IP_KEY, "") ?: "",
            port = appPref.getString(PORT_KEY, "") ?: ""
        )
    }
}
