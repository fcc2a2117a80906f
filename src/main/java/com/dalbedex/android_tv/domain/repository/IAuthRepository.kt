/*
 * Device pairing and authorization calls, each returning a Result instead of throwing, so callers
 * check for success or failure.
 */
package com.dalbedex.android_tv.domain.repository

import com.dalbedex.android_tv.client.services.auth.TokenResponseModel
import com.dalbedex.android_tv.data.api.models.AssignCodeResponseModel

interface IAuthRepository{

    suspend fun retrievePairingCode(deviceId: String): Result<AssignCodeResponseModel>

    suspend fun authorizeDevice(username: String, privateKey: String): Result<TokenResponseModel>
}
