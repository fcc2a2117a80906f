/*
 * Groups the items of one shared folder under its source key.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

data class SplitSharedFolder(
    val sourceKey: String,
    val items: List<SplitSharedFolderItem>
)
