/*
 * Declares the back end's HTTP endpoints as Retrofit suspend functions: requesting an assign code
 * for a device id, notifying the web client that a device connected, rotating a screen, updating a
 * monitor profile and fetching a token. Paths with a leading slash resolve from the host root, the
 * others relative to the base URL's path.
 */
package com.dalbedex.android_tv.data.api

import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.services.auth.TokenResponseModel
import com.dalbedex.android_tv.data.api.models.AssignCodeResponseModel
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface IRestApi {
    /**
     * Get assign code from the Rest Api.
     */
    @GET("/api/Android/Assign")
    suspend fun getAssignCodeAsync(@Query("deviceId") deviceId: String): AssignCodeResponseModel?

    @POST("api/Client/ClientService/notify-web-client-with-connected-device")
    suspend fun notifyWebClientWithConnectedDeviceAsync(@Query("machineAddress") machineAddress: String, @Header("Authorization") accessToken: String)

    /**
     * The access token goes into the Authorization header exactly as the caller passes it.
     */
    @POST("api/Client/ClientService/rotate-screen")
    suspend fun setRotationMode(@Query("machineAddress") machineAddress: String, @Query("screenRotationMode") screenRotationMode: ScreenRotationMode, @Header("Authorization") accessToken: String)

    @POST("api/Monitor/UpdateMonitorProfile")
    suspend fun updateMonitorProfile(@Body monitor: Monitor)

    /**
     * Sends the three fields as a form-encoded request body.
     */
    @FormUrlEncoded
    @POST("/androidToken")
    suspend fun getToken(@Field("grant_type") grantType: String, @Field("username") username: String, @Field("private_code") privateKey: String): TokenResponseModel
}
