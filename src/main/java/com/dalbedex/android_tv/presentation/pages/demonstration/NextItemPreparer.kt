package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper

import java.io.File

/**
 * Готовит следующий элемент (нахождение файла + эмиссия события подготовки).
 * Ответственность: только поиск файла и отдача в _nextItemToPrepare.
 */
internal class NextItemPreparer(
    private val name: String,
    private val model: DemonstrationViewModel
) {
    suspend fun prepare() {
        // Nothing is emitted when no file matches the name, so listeners never receive a missing
        // file.
        val absolutePath = DirectoryHelper.findFileByName(name)
        absolutePath?.let { File(it) }?.let { model._nextItemToPrepare.emit(it) }
    }
}
