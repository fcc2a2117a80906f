/*
 * Forwards SignalR client log messages to Timber under one tag: a missing level is logged as a
 * warning and Critical as an error, while Verbose and Information messages are dropped.
 */
package com.dalbedex.android_tv.client.services.singletones.connectionManager

import microsoft.aspnet.signalr.client.LogLevel
import microsoft.aspnet.signalr.client.Logger
import timber.log.Timber

class SignalRLogger : Logger {

    companion object {
        private const val TAG = "SignalRLogger"
    }

    override fun log(message: String?, level: LogLevel?) {
        when (level) {
            null -> Timber.tag(TAG).w(message)
            LogLevel.Critical -> Timber.tag(TAG).e(message)
            LogLevel.Verbose, LogLevel.Information -> {
                // Verbose and informational messages are not logged
            }
        }
    }
}
