/*
 * Implements IAuthProvider on top of SharedPreferences. The connection URL is read from the "url"
 * key, and an empty string is returned when that key is absent.
 */
package com.dalbedex.android_tv.domain.provider

import android.content.SharedPreferences

class AuthenticationProvider(
    val sharedPreferences: SharedPreferences
) : IAuthProvider {

    override suspend fun storeSession() {
        TODO("Not yet implemented")
    }

    override suspend fun retrieveToken() {
        TODO("Not yet implemented")
    }

    override suspend fun retrieveConnectionUrl(): String {
        return sharedPreferences.getString ("url", "") ?: ""
    }
}
