/*
 * Outcome of a login: success flag, user-facing error message, and token model on success.
 */
package com.dalbedex.android_tv.client.services.auth

data class AuthenticationResult(
    var success: Boolean,
    var error: String? = null,
    var token: TokenResponseModel? = null
)
