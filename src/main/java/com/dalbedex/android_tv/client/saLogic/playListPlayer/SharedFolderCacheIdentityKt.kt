/*
 * Derives cache file names and playback path strings for shared-folder and split files. A cache
 * name joins a prefix, a sanitized id and the source extension. A playback path joins that cache
 * name and the bare source name with a legacy separator, and splitPlaybackPathCandidates later
 * splits it back into both lookup candidates.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import com.dalbedex.android_tv.client.models.File
import java.util.Locale

private const val MAX_SAFE_ID_LENGTH = 80
private const val LEGACY_SEPARATOR = "|legacy|"

fun File.toSharedFolderCacheFile(): File = copy(
    fileName = sharedFolderCacheFileName()
)

fun File.toSplitCacheFile(): File = copy(
    fileName = splitCacheFileName()
)

fun File.toSharedFolderCacheFileIfNeeded(): File =
    if (sharedDirectoryPath.isNullOrBlank()) this else toSharedFolderCacheFile()

fun File.sharedFolderPlaybackPath(): String =
    if (sharedDirectoryPath.isNullOrBlank()) {
        fileName
    } else {
        sharedFolderCacheFileName() + LEGACY_SEPARATOR + sourceFileName()
    }

fun File.splitPlaybackPath(): String =
    splitCacheFileName() + LEGACY_SEPARATOR + sourceFileName()

fun splitPlaybackPathCandidates(path: String): List<String> {
    val legacySeparatorIndex = path.indexOf(LEGACY_SEPARATOR)
    // With no separator, or one at index 0, the path is returned unchanged;
    // "split-file-a1.mp4|legacy|clip.mp4" yields both halves, with blanks and duplicates dropped.
    if (legacySeparatorIndex <= 0) return listOf(path)

    return listOf(
        path.substring(0, legacySeparatorIndex),
        path.substring(legacySeparatorIndex + LEGACY_SEPARATOR.length)
    )
        .filter { it.isNotBlank() }
        .distinct()
}

fun File.sharedFolderCacheFileName(): String = collisionFreeCacheFileName("shared-folder")

fun File.splitCacheFileName(): String = collisionFreeCacheFileName("split-file")

private fun File.sourceFileName(): String =
    fileName.substringAfterLast('/').substringAfterLast('\\')

private fun File.collisionFreeCacheFileName(prefix: String): String {
    // Keeps letters, digits, '-' and '_', up to 80 characters; an id with none of these falls back
    // to its hash in hex.
    val safeId = id
        .filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        .take(MAX_SAFE_ID_LENGTH)
        .ifBlank { id.hashCode().toUInt().toString(16) }

    // An extension is kept only if it has 1 to 10 letters or digits, so "Clip.MP4" gives "mp4".
    val extension = sourceFileName()
        .substringAfterLast('.', "")
        .lowercase(Locale.ROOT)
        .takeIf { it.length in 1..10 && it.all(Char::isLetterOrDigit) }

    return buildString {
        append(prefix)
        append('-')
        append(safeId)
        if (extension != null) {
            append('.')
            append(extension)
        }
    }
}
