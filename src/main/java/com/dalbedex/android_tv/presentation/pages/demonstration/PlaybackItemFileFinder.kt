package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.saLogic.playListPlayer.PlaybackItem
import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper

import java.io.File

/**
 * Разрешает путь из item.path в реальный File.
 * Ответственность: только нахождение файла по имени, без воспроизведения.
 */
internal class PlaybackItemFileFinder(
    private val item: PlaybackItem?
) {
    suspend fun find(): File? {
        // A null item or null path yields null rather than an error.
        val path = item?.path ?: return null
        // The path is used only as a name to look up; no match gives null.
        val absolutePath = DirectoryHelper.findFileByName(path) ?: return null
        return File(absolutePath)
    }
}
