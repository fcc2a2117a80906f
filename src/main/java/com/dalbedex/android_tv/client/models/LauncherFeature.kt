/*
 * Mutable holder linking a feature key and value to a launcher and playlist item.
 */
package com.dalbedex.android_tv.client.models

class LauncherFeature {

    var id: Int = 0
    var featureKey: String? = null
    var featureValue: String? = null
    var launcherId: Int = 0
    var playlistItemId: Int = 0
    var launcher: Launcher? = null
}
