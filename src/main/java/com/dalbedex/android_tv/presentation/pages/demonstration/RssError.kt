/*
 * Closed set of RSS failures, each a Throwable so it can be thrown, with getUserMessage mapping
 * each case to a fixed display string.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

sealed class RssError : Throwable() {
    data object NetworkError : RssError()
    data object ParseError : RssError()
    data class Unknown(override val cause: Throwable) : RssError()

    companion object {
        fun getUserMessage(error: RssError): String {
            // The when covers every subtype of the sealed class, so a new subtype will not compile
            // until it gets a message.
            return when (error) {
                is NetworkError -> "Unable to connect. Please check your internet connection."
                is ParseError -> "Failed to read the RSS feed. The content may be corrupted or unsupported."
                is Unknown -> "An unexpected error occurred. Please try again later."
            }
        }
    }
}
