/*
 * Labels whether a failure came from the service side or the client side.
 */
package com.dalbedex.android_tv.client.enumerations

enum class ErrorType {
    ServiceError,
    ClientError
}
