/*
 * Serializes a list of monitor inputs to JSON and POSTs it to the server's add-actual-monitors
 * endpoint, authorized with a bearer token. The blocking call and the body read both run on
 * Dispatchers.IO, so the suspending caller's thread is not blocked. The response body is read and
 * then dropped.
 */
package com.dalbedex.android_tv.client.saLogic.httpManagment

import com.google.gson.Gson
import com.dalbedex.android_tv.client.models.monitorsModel.AddActualMonitorsInput
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.common.GlobalProperties
import com.dalbedex.android_tv.common.user.UserProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object HttpManager {
    suspend fun addActualMonitorsRequest(input: List<AddActualMonitorsInput>) {
        val url = GlobalProperties.serverUrl + "/api/Monitor/add-actual-monitors"
        val httpClient = OkHttpClient()

        val gson = Gson()

        val json = gson.toJson(input)

        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val requestBody = json.toRequestBody(mediaType)

        // The token comes from the in-memory authentication result when it exists, otherwise from
        // the value stored under "token" in shared preferences.
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${UserProperties.authenticationResult?.token?.accessToken ?: SharedPreferencesManager.getValue("token")}")
            .post(requestBody)
            .build()

        // execute() is synchronous, so it is moved off the calling dispatcher.
        val response = withContext(Dispatchers.IO) {
            httpClient.newCall(request).execute()
        }

        // Reading the body fully also closes it
        withContext(Dispatchers.IO) { response.body?.string() }
    }
}
