/*
 * Performs a blocking password-grant login against the configured server's androidToken endpoint
 * and turns the outcome into an AuthenticationResult. On HTTP 200, Gson parses the JSON body into
 * TokenResponseModel, and the access token, refresh token and expiry are saved through
 * SharedPreferencesManager. Any other status is mapped to a user-facing message. Network failures
 * and cancellations are reported to Crashes and returned as failed results instead of being
 * thrown.
 */
package com.dalbedex.android_tv.client.services.auth

import com.google.gson.Gson
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.walls.helpers.PhysicalAddressHelper
import com.dalbedex.android_tv.common.ConnectionProperties
import com.microsoft.appcenter.crashes.Crashes
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

class AuthenticationManager {
    fun login(email: String, privateKey: String): AuthenticationResult {
        Timber.tag("AuthenticationManager").d("""login(), email=${email}""")
        val httpClient: OkHttpClient = OkHttpClient.Builder().build()

        val baseUrl: String = ConnectionProperties.scheme + "://" + ConnectionProperties.ip + ":" + ConnectionProperties.port + "/androidToken";

        // The helper's address is used when it returns one; a null result falls back to the
        // Android ID.
        var physicalAddress: String? = PhysicalAddressHelper.getLocalPhysicalAddress()

        if (physicalAddress === null) {
            physicalAddress = PhysicalAddressHelper.getAndroidID()
        }

        Timber.tag("AuthenticationManager").d("login(), baseUrl=${baseUrl}; physicalAddress=${physicalAddress}")

        // Create the post form for remote authentication
        val formBody = FormBody.Builder()
                .add("grant_type", "password")
                .add("username", email)
                .add("private_code", privateKey)
                .build()

        // Create request for remote server backend
        val request = Request.Builder()
                .url(baseUrl)
                .post(formBody)
                .build()

        var remoteResponse: Response?

        try {
            // execute() is synchronous, so the calling thread waits here until the server answers
            // or the call fails.
            remoteResponse = httpClient.newCall(request).execute()

            // Every status other than 200, including other 2xx codes, takes the failure path.
            if (remoteResponse.code != 200) {
                // Authentication failed
                val error = remoteResponse.body?.string() ?: ""
                Timber.tag("AuthenticationManager").d("login(), error=${error}")
                // A body of {"error":"deleted_user"} loses its quotes and braces, becoming
                // error:deleted_user, and splits into ["error", "deleted_user"]. A body with more
                // fields or colons gives a different size and falls back to the generic message.
                val errorParams = error.replace("\"", "")
                        .replace("{", "")
                        .replace("}", "")
                        .split(':')

                var errorMessage: String = "Unknown error occurred during logging in. Please, try again later"

                if (errorParams.size == 2 && errorParams[0] == "error") {
                    when (errorParams[1]) {
                        "deleted_user" -> {
                            errorMessage = "Your account was deleted. Please, contact your administrator"
                        }
                        "disabled_account" -> {
                            errorMessage = "Your account was disabled. Please, contact your administrator"
                        }
                        "unconfirmed_user" -> {
                            errorMessage = "You have entered an invalid username or password"
                        }
                        else -> {
                            // Unrecognised error codes are shown to the user as the server sent
                            // them.
                            errorMessage = String.format("Some error occurred during logging in: %s", errorParams[1])
                        }
                    }
                }

                return AuthenticationResult(false, errorMessage)
            }

            // Authentication was successful
            val responseContent = remoteResponse.body!!.string()
            Timber.d("responseContent length=${responseContent.length}")

            val tokenResponseModel = Gson().fromJson(responseContent, TokenResponseModel::class.java)

            SharedPreferencesManager.saveValue("token", tokenResponseModel.accessToken)
            // When no refresh token is sent, an empty string is stored, so the key is still
            // written.
            SharedPreferencesManager.saveValue("refreshToken", tokenResponseModel.refreshToken ?: "")
            SharedPreferencesManager.saveValue("expiresAt", tokenResponseModel.expiresAt)

            Timber.d("expiresAt=${tokenResponseModel.expiresAt}")

            return if (tokenResponseModel.accessToken !== null) {
                // A successful result carries the whole parsed model, not just the access token.
                AuthenticationResult(true, null, tokenResponseModel)
            } else {
                AuthenticationResult(false, "Empty token received")
            }
        }
        catch (e: java.util.concurrent.CancellationException)
        {
            e.printStackTrace()
            Crashes.trackError(e)
            return AuthenticationResult(false, "Cannot connect to remote server: the login session timed out or was cancelled")
        }
        catch (e: java.io.IOException)
        {
            e.printStackTrace()
            Crashes.trackError(e)
            return AuthenticationResult(false, "Cannot connect to remote server")
        }
    }
}
