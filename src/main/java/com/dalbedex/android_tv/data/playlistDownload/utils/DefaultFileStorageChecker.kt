/*
 * Checks whether playlist files are already on disk: getPlaylistDirectory makes and returns the
 * folder, and areAllFilesDownloaded tests each item there by existence and by the size match in
 * isFullyDownloaded.
 */
package com.dalbedex.android_tv.data.playlistDownload.utils

import com.dalbedex.android_tv.presentation.MawiOriginApp

import java.io.File
import kotlin.math.abs

/**
 * Default implementation of [FileStorageChecker].
 */
class DefaultFileStorageChecker : FileStorageChecker {
    override fun isFullyDownloaded(file: File, expectedSize: Double): Boolean {
        // expectedSize is in kilobytes; a difference under 2 KB counts as complete
        val diff = abs(file.length() - (1024 * expectedSize))
        val tolerance = 2048.0
        // The difference is absolute, so a larger file also passes; for expectedSize 100.0 the
        // target is 102400 bytes, and a 101000-byte file passes with a diff of 1400.
        return diff < tolerance
    }

    override fun getPlaylistDirectory(folder: String?): String {
        val base = MawiOriginApp.appContext.getExternalFilesDir(null)?.absolutePath
            ?: error("Cannot resolve external files dir")
        val dir = File(File(base, "GreenwareTechnologies"), "tv-client")
        val finalDir = if (!folder.isNullOrEmpty()) dir.resolve(folder) else dir
        finalDir.mkdirs()
        return finalDir.path
    }

    /**
     * An empty list yields true.
     */
    override fun areAllFilesDownloaded(items: List<com.dalbedex.android_tv.client.models.File>, dir: String): Boolean =
        items.all { f ->
            val dest = File(dir, f.fileName)
            dest.exists() && isFullyDownloaded(dest, f.size)
        }
}
