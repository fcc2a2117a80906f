/*
 * Extends the command contract with a nullable playlist, an integer handling type and a nullable
 * screen ID.
 */
package com.dalbedex.android_tv.realTimeInteraction

import com.dalbedex.android_tv.client.models.Playlist

interface IPlayerActionsCommandPackage : ICommandPackage {
    var playlist: Playlist?
    var playerHandlingType: Int
    var screenId: String?
}
