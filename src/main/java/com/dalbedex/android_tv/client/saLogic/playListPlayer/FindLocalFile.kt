/*
 * Resolves an item's path to a local File by name; null if any step yields null.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper

import java.io.File

suspend fun findLocalFile(nextItem: PlaybackItem?): File? =
    nextItem?.path?.let { DirectoryHelper.findFileByName(it)?.let { File(it) } }
