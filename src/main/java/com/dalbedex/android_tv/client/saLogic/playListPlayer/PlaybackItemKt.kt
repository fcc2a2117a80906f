/*
 * Helpers that classify playback items and file names as video, image or PDF, and resolve stored
 * names to files through a DirectoryHelper lookup. The String extension checks compare against
 * fixed lists, while isImageFile, isVideoFile and isPdfFile ask Android's MIME type map. All of
 * them use the same private extension parser.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import android.webkit.MimeTypeMap
import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper
import java.io.File

/**
 * Resolves the path by name through DirectoryHelper; gives null when the path is null or no file
 * is found.
 */
val PlaybackItem.pathToFile: File? get() {
    path?.let {
        DirectoryHelper.findFileByName(it)?.let { filePath ->
            return File(filePath)
        }
    }

    return null
}

fun PlaybackItemType.isVideoSource() = this == PlaybackItemType.YtVideo || this == PlaybackItemType.ExVideo

fun PlaybackItemType.isLocalSource() = this == PlaybackItemType.ExVideo || this == PlaybackItemType.Image

fun PlaybackItemType.isRemoteSource() = this == PlaybackItemType.YtVideo

fun String.isVideoFileExtension(): Boolean {
    // Entries must be lowercase, because the parsed extension is lowercased before the lookup.
    val videoExtensions = listOf("mp4", "mov", "m3u8", "ts", "mpd", "m4s", "ism", "ismv", "isma", "ts", "webm", "mkv")

    val ext = getFileExtension()
    return videoExtensions.contains(ext)
}

fun String.isImageFileExtension(): Boolean {
    val imageExtensions = listOf("jpg", "jpeg", "png", "gif")


    val ext = getFileExtension()
    return imageExtensions.contains(ext)
}

private fun String.getFileExtension(): String {
    // Takes the text after the last dot, lowercased, so "Clip.MP4" gives "mp4"; a name with no dot
    // or ending in a dot gets no extension.
    val dotIndex = lastIndexOf(".")
    if (dotIndex != -1 && dotIndex < length - 1) {
        return substring(dotIndex + 1).lowercase()
    }
    return ""
}

fun isImageFile(fileName: String): Boolean {
    val extension = fileName.getFileExtension()
    // Unknown extensions get a null MIME type, which counts as false.
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    return mime?.startsWith("image/") ?: false
}

fun isVideoFile(fileName: String): Boolean {
    val extension = fileName.getFileExtension()
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    return mime?.startsWith("video/") ?: false
}

fun isPdfFile(fileName: String): Boolean {
    val extension = fileName.getFileExtension()
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    return mime == "application/pdf"
}

fun String.getAbsolutePathToFile(): File? {
    return DirectoryHelper.findFileByName(this)?.let { File(it) }
}
