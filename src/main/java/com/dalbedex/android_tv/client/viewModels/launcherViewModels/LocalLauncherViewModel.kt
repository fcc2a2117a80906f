/*
 * Mutable holder for a launcher title and its list of paths.
 */
package com.dalbedex.android_tv.client.viewModels.launcherViewModels

import com.dalbedex.android_tv.client.models.LauncherPath

data class LocalLauncherViewModel(
    var launcherTitle: String,
    var paths: List<LauncherPath>
)
