/*
 * Groups a playlist item's shared-folder files by each lane's folder link. Paths are compared
 * after normalizePath, so case, backslashes, surrounding whitespace and trailing slashes do not
 * matter. sourceKey turns a folder path into a short key.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import com.dalbedex.android_tv.client.models.File
import com.dalbedex.android_tv.client.models.PlaylistItem
import com.dalbedex.android_tv.client.models.PlaylistItemLink
import java.security.MessageDigest
import java.util.Locale

object SharedFolderSplitMapper {
    fun filesForLane(
        item: PlaylistItem,
        link: PlaylistItemLink
    ): List<File> {
        val lanePath = normalizePath(link.link) ?: return emptyList()

        // Files listed twice with the same id are kept once.
        return item.playlistFolderFiles
            .orEmpty()
            .filter { normalizePath(it.sharedDirectoryPath) == lanePath }
            .distinctBy { it.id }
    }

    fun unmatchedFiles(item: PlaylistItem): List<File> {
        val lanePaths = item.playlistItemLinks
            .mapNotNull { normalizePath(it.link) }
            .toSet()

        // Files whose directory path normalizes to null are always unmatched, because the lane set
        // never contains null.
        return item.playlistFolderFiles
            .orEmpty()
            .filter { normalizePath(it.sharedDirectoryPath) !in lanePaths }
    }

    fun sourceKey(path: String?): String {
        val normalized = normalizePath(path) ?: return "missing"
        // The first 6 bytes of the SHA-256 hash become 12 hex characters.
        val digest = MessageDigest
            .getInstance("SHA-256")
            .digest(normalized.toByteArray(Charsets.UTF_8))
            .take(6)
            .joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }

        return "folder:$digest"
    }

    fun normalizePath(path: String?): String? =
        path
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.replace('\\', '/')
            ?.trimEnd('/')
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }
}
