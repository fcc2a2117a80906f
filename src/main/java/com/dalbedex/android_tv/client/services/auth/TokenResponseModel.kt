/*
 * Gson maps the token endpoint's JSON onto these fields by the names in SerializedName;
 * refreshToken is the only property declared nullable, and expiresAt alone is mutable.
 */
package com.dalbedex.android_tv.client.services.auth

import com.google.gson.annotations.SerializedName

data class TokenResponseModel (
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName(".expires") var expiresAt: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("roles") val roles: String,
    @SerializedName("UserId") val userId: String,
    @SerializedName(".issued") val issued: String
)
