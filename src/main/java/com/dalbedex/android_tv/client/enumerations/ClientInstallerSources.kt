/*
 * Gson reads and writes each installer source as the string "0" or "1".
 */
package com.dalbedex.android_tv.client.enumerations

import com.google.gson.annotations.SerializedName

enum class ClientInstallerSources {
    @SerializedName("0") Remote,
    @SerializedName("1") MawiAPIServer
}
