/*
 * Persists a TokenResponseModel through the inherited readInstance, writeInstance and deleteFile
 * helpers under the configured filename auth.json, and exposes only its access token to callers.
 * The companion helper turns a missing token into an exception.
 */
package com.dalbedex.android_tv.client.services.auth

import com.dalbedex.android_tv.JSONActions

open class TokenManager: JSONActions<TokenResponseModel>(
    TokenResponseModel::class.java) {

    override fun getConfigFilename() = "auth.json"

    fun getToken(): String? {
        // The safe call yields null whenever readInstance returns null.
        return this.readToken()?.accessToken
    }

    fun refreshToken(target: TokenResponseModel) {
        writeInstance(target)
    }

    private fun clearToken() {
        deleteFile()
    }

    private fun readToken(): TokenResponseModel? {
        return readInstance()
    }

    companion object {
        @Throws(Exception::class)
        fun getTokenOrThrowIfNull(): String {
            // A new TokenManager is created on each call.
            val tokenString = TokenManager().getToken()
            if (tokenString == null)
                // Throws a bare Exception with no message when no token is available.
                throw Exception()
            else return tokenString
        }
    }
}
