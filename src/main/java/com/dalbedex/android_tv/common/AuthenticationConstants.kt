/*
 * Groups login-related user-facing error strings and HTTP header names as compile-time constants,
 * nested so that callers write AuthenticationConstants.ErrorMessages.NAME.
 */
package com.dalbedex.android_tv.common

class AuthenticationConstants {
    class ErrorMessages {
        companion object {
            const val INVALID_USERNAME_OR_PASSWORD = "You have entered an invalid username or password"
            const val SERVER_IS_NOT_AVAILABLE = "Cannot connect to remote server: server is not available"
            const val HTTPS_SERVER_IS_NOT_AVAILABLE = "HTTPS is not available on your server, please uncheck the HTTPS " +
                    "option in the settings of MAWi Client"
            const val LOGIN_SESSION_TIMED_OUT_OR_WAS_CANCELLED = "Cannot connect to remote server: the login session timed out " +
                    "or was cancelled"
            /**
             * Contains one %s placeholder, so it must go through String.format or Kotlin's format
             * with exactly one argument before it is shown.
             */
            const val SOME_ERROR_OCCURED = "Some error occurred during logging in: %s"
            const val UNKNOWN_ERROR_OCCURED = "Unknown error occurred during logging in. Please, try again later"
            const val ACCOUNT_WAS_NOT_CONFIRMED = "Your account was not confirmed. Please check your email and confirm " +
                    "email address"
            const val ACCOUNT_WAS_DELETED = "Your account was deleted. Please, contact your administrator"
            const val ACCOUNT_WAS_DISABLED = "Your account was disabled. Please, contact your administrator"
            const val INCORRECT_TOKEN_RECEIVED_NEED_RE_LOGIN = "To complete the gateway change, please logout and re-login " +
                    "with your username and password (Right-click on the MAWi icon and then click on Logout)."
            /**
             * From here on, four constants are HTTP header names and values and one is a message,
             * even though all of them sit in ErrorMessages.
             */
            const val AUTHORIZATION_KEY = "Authorization"
            /**
             * Holds no trailing space, so an Authorization value needs the separator added, as in
             * Bearer plus a space plus the token.
             */
            const val BEARER_PREFIX = "Bearer"
            const val USER_AGENT_KEY = "User-Agent"
            const val USER_AGENT_VALUE = "Mozilla/5.0 (Windows; U; MSIE 9.0; Windows NT 9.0; en-US)"
            const val EMPTY_TOKEN_RECEIVED = "Empty token received"
        }
    }
}
