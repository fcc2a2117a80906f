/*
 * Adapts SignalR client logging to SLF4J by mapping each SignalR log level to an SLF4J level.
 */
package com.dalbedex.android_tv.utils.loggers

import microsoft.aspnet.signalr.client.LogLevel
import microsoft.aspnet.signalr.client.Logger

import org.slf4j.LoggerFactory

class ConsoleLogger : Logger {
    private val logger: org.slf4j.Logger = LoggerFactory.getLogger(ConsoleLogger::class.java)

    override fun log(message: String?, level: LogLevel?) {
        when (level) {
            LogLevel.Critical -> logger.error(message)
            LogLevel.Information -> logger.info(message)
            // Verbose messages go to debug, so they appear only when the SLF4J backend enables
            // that level.
            LogLevel.Verbose -> logger.debug(message)
            null -> TODO()
        }
    }
}
