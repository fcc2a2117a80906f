/*
 * Builds launcher view models from a fixed list holding one path string. Each non-empty entry
 * becomes a model named by the raw value, with a single LauncherPath whose double quotes are
 * stripped.
 */
package com.dalbedex.android_tv.client.saLogic.util

import com.dalbedex.android_tv.client.models.LauncherPath
import com.dalbedex.android_tv.client.viewModels.launcherViewModels.LocalLauncherViewModel

object LocalDataFetcher {
    fun findLaunchers(): List<LocalLauncherViewModel> {
        val mainDirectory = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths";

        val appsData: MutableList<LocalLauncherViewModel> = ArrayList();
        val values: Array<String> = arrayOf(mainDirectory);

        // The array holds one fixed non-empty entry, so the returned list always has exactly one
        // element.
        for (value in values) {
            if (value.isNotEmpty()) {
                val firstPath = LauncherPath();
                firstPath.setPath(value.replace("\"", ""));

                val paths = listOf(firstPath);
                appsData.add(LocalLauncherViewModel(value, paths));
            }
        }

        return appsData;
    }
}
