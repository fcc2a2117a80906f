package com.dalbedex.android_tv.utils.extentions

import android.net.Uri

fun String.addProtocolToIpAddress(): String {
    // Check if the string starts with http:// or https://
    if (this.startsWith("http://") || this.startsWith("https://")) {
        return this
    }

    // Use https when the port starts with 4, otherwise default to http
    val parts = this.split(":")
    val protocol = if (parts.size == 2) {
        val port = parts[1].toIntOrNull()
        if (port != null && port.toString().startsWith("4")) "https://" else "http://"
    } else {
        "http://"
    }

    val ip = if (protocol == "https://") {
        "$this/"
    } else {
        "$this/"
    }

    return "$protocol$ip"
}


fun String.extractScheme(): String? {
    return Uri.parse(this).scheme
}

fun String.extractHost(): String? {
    return Uri.parse(this).host
}

/**
 * Uri reports -1 when there is no port, so this then returns "-1".
 */
fun String.extractPort(): String {
    return Uri.parse(this).port.toString()
}
