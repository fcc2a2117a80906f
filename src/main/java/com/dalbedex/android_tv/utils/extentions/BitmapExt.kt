/*
 * Compresses a bitmap to lossless PNG and returns those bytes as a Base64 string.
 */
package com.dalbedex.android_tv.utils.extentions

import android.graphics.Bitmap
import android.util.Base64

import java.io.ByteArrayOutputStream

fun Bitmap.toPNGBase64Quality100String(): String {
    val outputStream = ByteArrayOutputStream()
    this.compress(Bitmap.CompressFormat.PNG, 100, outputStream)

    val byteArray = outputStream.toByteArray()

    // DEFAULT flags insert line breaks into long output.
    return Base64.encodeToString(byteArray, Base64.DEFAULT)
}
