/*
 * Wraps a list of screen id strings in one data class value, with generated equality and copy.
 */
package com.dalbedex.android_tv.client.models

data class ResetScreenImageResolution(val screensIds: List<String>)
