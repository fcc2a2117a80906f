/*
 * Process-wide mutable connection fields, each null until a caller assigns it.
 */
package com.dalbedex.android_tv.common

object ConnectionProperties {
    var url: String? = null
    var scheme: String? = null
    var ip: String? = null
    var port: String? = null
}
