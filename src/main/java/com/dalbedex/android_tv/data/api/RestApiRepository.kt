/*
 * Implements IRestApi by forwarding each call to a Retrofit proxy and catching exceptions instead
 * of rethrowing them. Every call builds a new OkHttp client and Retrofit instance against the url
 * stored in shared preferences, converting JSON with Gson. Failures are written to Timber and
 * reported to App Center Crashes, except in updateMonitorProfile, and getAssignCodeAsync signals
 * them by returning null.
 */
package com.dalbedex.android_tv.data.api

import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.services.auth.TokenResponseModel
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.data.api.models.AssignCodeResponseModel
import com.microsoft.appcenter.crashes.Crashes
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

/**
 * Implementation of IRestApi.
 * Repository work with RestApi API.
 */
class RestApiRepository : IRestApi {

    /**
     * Read once, when the repository is constructed; a url saved later reaches only new instances.
     */
    private val serverUrl: String = SharedPreferencesManager.getValue("url")

    /**
     * Initialize Retrofit api with baseUrl
     */
    private fun createRestApi(baseUrl: String): IRestApi {
        val okHttpClient = OkHttpClient.Builder()
                .build()

        val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
        return retrofit.create(IRestApi::class.java)
    }

    override suspend fun getAssignCodeAsync(deviceId: String): AssignCodeResponseModel? {
        // Outside the try, so if Retrofit rejects the stored url as a base URL, the
        // IllegalArgumentException reaches the caller instead of becoming null.
        val restApi = createRestApi(serverUrl)
        try {
            return restApi.getAssignCodeAsync(deviceId)
        } catch (e: Exception) {
            Timber.e(e, e.localizedMessage)
            Crashes.trackError(e);
        }
        // Reached only after a caught exception, so null marks a failed request.
        return null
    }

    override suspend fun notifyWebClientWithConnectedDeviceAsync(machineAddress: String, accessToken: String) {
        val restApi = createRestApi(serverUrl)
        try {
            restApi.notifyWebClientWithConnectedDeviceAsync(machineAddress, accessToken)
        }
        catch(e: Exception) {
            Timber.e(e, e.localizedMessage)
            Crashes.trackError(e);
        }
    }

    override suspend fun getToken(
        grantType: String,
        username: String,
        privateKey: String
    ) : TokenResponseModel {
        TODO("Not yet implemented")
    }
    override suspend fun setRotationMode(machineAddress: String, screenRotationMode: ScreenRotationMode, accessToken: String) {
        try {
            // Inside the try here, so an unusable url is logged like a request failure.
            val restApi = createRestApi(serverUrl)
            restApi.setRotationMode(machineAddress, screenRotationMode, accessToken)
        }
        catch(e: Exception) {
            Timber.e(e, e.localizedMessage)
            Crashes.trackError(e);
        }
    }

    override suspend fun updateMonitorProfile(monitor: Monitor) {
        try {
            val restApi = createRestApi(serverUrl)
            restApi.updateMonitorProfile(monitor)
        }
        catch(e: Exception) {
            // Failures here only print a stack trace; they are not sent to Timber or Crashes.
            e.printStackTrace()
        }
    }


}
