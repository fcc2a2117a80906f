/*
 * Declares suspend Retrofit calls tied to one machine. They fetch sync data, post client data, set
 * the screen rotation mode, and tell the web client that a device is connected. Every call takes
 * the Authorization header value from the caller, so the caller supplies any scheme prefix.
 */
package com.dalbedex.android_tv.domain.network

import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.models.clientModel.ClientData
import com.dalbedex.android_tv.client.viewModels.machineViewModel.MachineSynchPackage

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ClientService {
    //Machine

    @GET("/api/Client/ClientService/GetSynchDataAsync/{ctxId}")
    suspend fun getSyncData(
        @Path("ctxId") ctxId: String,
        @Header("Authorization") accessToken: String
    ): MachineSynchPackage

    /**
     * Posts ClientData for a context id and declares no return value, so a caller learns only
     * whether the call completed or threw.
     */
    @POST("/api/Client/ClientService/GetMachineData/{ctxId}")
    suspend fun getMachineData(
        @Path("ctxId") ctxId: String,
        @Body data: ClientData,
        @Header("Authorization") accessToken: String
    )

    /**
     * This path has no leading slash, so Retrofit resolves it against the base URL's path, unlike
     * the two routes above.
     */
    @POST("api/Client/ClientService/rotate-screen")
    suspend fun setRotationMode(
        @Query("machineAddress") machineAddress: String,
        @Query("screenRotationMode") screenRotationMode: ScreenRotationMode,
        @Header("Authorization") accessToken: String
    )

    /**
     * Sends only the machine address and the authorization header, with no request body.
     */
    @POST("api/Client/ClientService/notify-web-client-with-connected-device")
    suspend fun notifyWebClientWithConnectedDeviceAsync(
        @Query("machineAddress") machineAddress: String,
        @Header("Authorization") accessToken: String
    )
}
