/*
 * Stateless helpers: take the last part of a string or URL path, round-trip a Bitmap through PNG
 * bytes and Base64 text, and turn integer codes into ZoomType or ScreenRotationMode values. The
 * Bitmap pair belongs together, since stringToBitmap decodes with the same Base64 flags that
 * bitmapToString writes. The server-code mappers throw on unknown numbers, while the
 * stored-rotation reader falls back to Landscape.
 */
package com.dalbedex.android_tv.client.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.enumerations.ZoomType
import java.io.ByteArrayOutputStream

object CustomUtils {
    /**
     * Example: ("a/b/c", "/") gives "c"; a trailing delimiter as in "a/b/" gives "", and input
     * without the delimiter comes back whole.
     */
    fun getLastSegment(input: String, delimiter: String): String {
        val segments = input.split(delimiter)
        return if (segments.isNotEmpty()) segments.last() else ""
    }

    fun getLastSegmentFromUrl(url: String): String {
       return Uri.parse(url).pathSegments.takeIf { it.isNotEmpty() }?.last().orEmpty()
    }

    fun bitmapToString(bitmap: Bitmap): String {

        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        val byteArray = outputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    fun stringToBitmap(bitmapString: String): Bitmap? {
        // Null comes back both when Base64.decode throws on malformed text, which is caught below,
        // and when decodeByteArray finds bytes that are not an image.
        return try {
            // Decode string to byte array
            val byteArray = Base64.decode(bitmapString, Base64.DEFAULT)

            // Convert byte array to Bitmap
            BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        } catch (e: Exception) {
            // Handle exceptions (e.g., invalid string)
            e.printStackTrace()
            null
        }
    }

    fun determineZoomType(valueFromServer: Int): ZoomType {
        return when (valueFromServer) {
            ZoomType.ZoomIn.value -> ZoomType.ZoomIn
            ZoomType.ZoomOut.value -> ZoomType.ZoomOut
            else -> throw IllegalArgumentException("Invalid zoom value: $valueFromServer")
        }
    }

    fun determineScreenRotationMode(valueFromServer: Int): ScreenRotationMode {
        return when (valueFromServer) {
            ScreenRotationMode.Portrait.value -> ScreenRotationMode.Portrait
            ScreenRotationMode.Landscape.value -> ScreenRotationMode.Landscape
            ScreenRotationMode.PortraitFlipped.value -> ScreenRotationMode.PortraitFlipped
            ScreenRotationMode.LandscapeFlipped.value -> ScreenRotationMode.LandscapeFlipped
            else -> throw IllegalArgumentException("Invalid ScreenRotationMode value: $valueFromServer")
        }
    }
    fun getScreenRotationModeFromSharedPreferences(rotation: String): ScreenRotationMode {
        // An empty string keeps this Landscape default; a non-numeric string makes toInt throw
        // NumberFormatException, and any number not matched below also ends as Landscape.
        var screenRotationMode:ScreenRotationMode = ScreenRotationMode.Landscape
        if(rotation.isNotEmpty()){
            if(rotation.toInt() == ScreenRotationMode.LandscapeFlipped.value){
                screenRotationMode = ScreenRotationMode.LandscapeFlipped}
            else if(rotation.toInt() == ScreenRotationMode.PortraitFlipped.value){
                screenRotationMode = ScreenRotationMode.Portrait
            }
            else if(rotation.toInt() == ScreenRotationMode.Portrait.value){
                screenRotationMode = ScreenRotationMode.PortraitFlipped
            }
            else{
                screenRotationMode = ScreenRotationMode.Landscape}
        }
        return screenRotationMode
    }
}
