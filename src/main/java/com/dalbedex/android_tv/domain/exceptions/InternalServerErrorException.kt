/*
 * IOException subtype carrying a message and an optional cause.
 */
package com.dalbedex.android_tv.domain.exceptions

import java.io.IOException

class InternalServerErrorException(
    message: String,
    cause: Throwable? = null
) : IOException(message, cause)
