package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName

/**
 * One path of a launcher (JSON "Paths" of Launcher), set with setPath.
 */
class LauncherPath {
    /**
     * Gson writes and reads this field under the server's JSON name "Path".
     */
    @SerializedName("Path")
    private var path: String? = null

    fun setPath(path: String) {
        this.path = path
    }
}
