/*
 * Signals a failed URL extraction, keeping its text as errorMessage.
 */
package com.dalbedex.android_tv.utils.youtube

class VideoExtractionException(val errorMessage: String) : Exception(errorMessage)
