/*
 * Base exception that logs its message, and any inner exception, at error level through SLF4J each
 * time it is constructed.
 */
package com.dalbedex.android_tv.domain.exceptions

import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class BaseMAWException : Exception {
    private val logger: Logger = LoggerFactory.getLogger(BaseMAWException::class.java)

    constructor(message: String) : super(message) {
        logger.error("Exception intercepted! Exception message: $message")
    }

    constructor(message: String, innerEx: Exception) : super(message, innerEx){
        logger.error("Exception intercepted! Exception message: $message. Inner exception: $innerEx")
    }
}
