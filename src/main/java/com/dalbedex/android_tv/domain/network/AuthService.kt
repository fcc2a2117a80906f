/*
 * Declares the suspend Retrofit endpoints used before a device is set up: one requests a token,
 * the other fetches an assign code for a device id.
 */
package com.dalbedex.android_tv.domain.network

import com.dalbedex.android_tv.client.services.auth.TokenResponseModel
import com.dalbedex.android_tv.data.api.models.AssignCodeResponseModel

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthService {
    /**
     * Sends the grant type, username and private code as form-encoded body fields and parses the
     * response as TokenResponseModel.
     */
    @FormUrlEncoded
    @POST("/androidToken")
    suspend fun getToken(
        @Field("grant_type") grantType: String,
        @Field("username") username: String?,
        @Field("private_code") privateKey: String?
    ): TokenResponseModel

    /**
     * The device id is sent as a query parameter and is nullable.
     */
    @GET("/api/Android/Assign")
    suspend fun getAssignCodeAsync(@Query("deviceId") deviceId: String?): AssignCodeResponseModel
}
