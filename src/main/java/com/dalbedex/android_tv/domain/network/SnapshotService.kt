/*
 * Declares one suspend Retrofit call that posts captured screen frames, with the caller's
 * authorization header, to the image cache endpoint.
 */
package com.dalbedex.android_tv.domain.network

import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ScreenFramesContainer

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SnapshotService {
    //Snapshot
    @POST("/ImageCache/Post")
    suspend fun sendAppScreenState(
        @Body data: ScreenFramesContainer,
        @Header("Authorization") accessToken: String
    )
}
