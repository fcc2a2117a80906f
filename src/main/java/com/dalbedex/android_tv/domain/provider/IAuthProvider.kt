/*
 * Declares suspend operations to store a session, read a token and get the connection URL.
 */
package com.dalbedex.android_tv.domain.provider

interface IAuthProvider {

    suspend fun storeSession()

    suspend fun retrieveToken()

    suspend fun retrieveConnectionUrl(): String
}
