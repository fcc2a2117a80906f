/*
 * Retrofit endpoint that fetches an assign code for a device, passing its id as a query parameter.
 */
package com.dalbedex.android_tv.api

import com.dalbedex.android_tv.api.models.AssignCodeResponseModel

import retrofit2.http.GET
import retrofit2.http.Query

interface IRestApi {
    @GET("/api/Android/Assign")
    suspend fun getAssignCodeAsync(@Query("deviceId") deviceId: String): AssignCodeResponseModel?
}
