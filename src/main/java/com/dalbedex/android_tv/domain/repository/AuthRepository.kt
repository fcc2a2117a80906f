/*
 * Wraps AuthService calls in runCatching, so thrown exceptions become failed Results instead of
 * propagating. One call fetches a pairing code for a device id; the other exchanges a user name
 * and private key for a token.
 */
package com.dalbedex.android_tv.domain.repository

import com.dalbedex.android_tv.client.services.auth.TokenResponseModel
import com.dalbedex.android_tv.data.api.models.AssignCodeResponseModel
import com.dalbedex.android_tv.domain.network.AuthService

class AuthRepository constructor (
private val service: AuthService) : IAuthRepository{

    /**
     * Grant type sent with every token request, as in the OAuth password grant.
     */
    private val authorizationGrantType: String = "password"

    override suspend fun retrievePairingCode(deviceId: String): Result<AssignCodeResponseModel> {
        return runCatching {

            service.getAssignCodeAsync(deviceId)
        }
    }


    override suspend fun authorizeDevice(
        username: String,
        privateKey: String
    ): Result<TokenResponseModel> {

        return runCatching { service.getToken(authorizationGrantType, username, privateKey) }
    }
}
