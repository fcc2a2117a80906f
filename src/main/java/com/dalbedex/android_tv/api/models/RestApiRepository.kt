/*
 * Implements the REST interface by building a new Retrofit client for the configured server URL on
 * every call and passing the request on to it.
 */
package com.dalbedex.android_tv.api.models

import android.util.Log

import com.dalbedex.android_tv.App
import com.dalbedex.android_tv.api.IRestApi
import com.dalbedex.android_tv.common.GlobalProperties

class RestApiRepository : IRestApi {
    override suspend fun getAssignCodeAsync(deviceId: String): AssignCodeResponseModel? {
        var response: AssignCodeResponseModel? = null
        val restApi = App().createRestApi(GlobalProperties.serverUrl.toString())
        try {
            response = restApi.getAssignCodeAsync(deviceId)
        } catch (e: Exception) {
            // Exceptions from the request are logged and not rethrown, so a failed request returns
            // null.
            Log.e(e.message, e.localizedMessage)
        }
        return response
    }
}
