/*
 * Declares suspend Retrofit POST calls that report device state to the server. They add new
 * monitors, report machine errors, update machine and monitor titles, and post local data for a
 * context id. Each call takes the Authorization header value from the caller and declares no
 * return value.
 */
package com.dalbedex.android_tv.domain.network

import com.dalbedex.android_tv.client.models.machineModel.MachineTitleReportModel
import com.dalbedex.android_tv.client.models.monitorsModel.AddActualMonitorsInput
import com.dalbedex.android_tv.client.models.notifications.ErrorReport
import com.dalbedex.android_tv.client.viewModels.updateMonitorTitleViewModel.UpdateMonitorTitleViewModel
import com.dalbedex.android_tv.realTimeInteraction.localDataModels.LocalData

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface DeviceService {
    //Device
    @POST("/api/Monitor/add-actual-monitors")
    suspend fun addNewScreens(
        @Body data: List<AddActualMonitorsInput>,
        @Header("Authorization") accessToken: String
    )

    /**
     * Posts an ErrorReport body; any failure of this call is raised to the caller as an exception.
     */
    @POST("/api/Machine/ReportMachineError")
    suspend fun reportDeviceException(
        @Body data: ErrorReport,
        @Header("Authorization") accessToken: String
    )

    @POST("/api/Machine/UpdateMachineTitle")
    suspend fun updateNewDeviceTitle(
        @Body data: MachineTitleReportModel,
        @Header("Authorization") accessToken: String
    )

    /**
     * The monitor title update goes to the Monitor controller, while the machine title update
     * above goes to the Machine controller.
     */
    @POST("/api/Monitor/UpdateMonitorTitle")
    suspend fun updateNewScreenTitle(
        @Body data: UpdateMonitorTitleViewModel,
        @Header("Authorization") accessToken: String
    )

    /**
     * The context id is placed in the URL path, and the LocalData object is sent as the JSON body.
     */
    @POST("/api/Monitor/Machine/PostLocalData/{ctxId}")
    suspend fun sendLocalData(
        @Path("ctxId") ctxId: String,
        @Body data: LocalData,
        @Header("Authorization") accessToken: String
    )
}
