package com.dalbedex.android_tv.client.saLogic.util

import com.dalbedex.android_tv.client.saLogic.playListPlayer.splitPlaybackPathCandidates
import com.dalbedex.android_tv.common.desktop.DesktopConstants
import com.dalbedex.android_tv.presentation.MawiOriginApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File

/**
 * The tv-client folders: `<external files>/GreenwareTechnologies/tv-client` holds data.json and one
 * folder per playlist with its downloaded files; `playlist-data` below it holds playlist data.
 */
object DirectoryHelper {
    private const val TAG = "DirectoryHelper"
    private const val VENDOR_FOLDER = "GreenwareTechnologies"

    /** The tv-client folder. */
    private val tvClientPath: String
        get() {
            // getExternalFilesDir gives null when external storage is not available; the internal
            // files folder is used then.
            val base = MawiOriginApp.appContext.getExternalFilesDir(null) ?: MawiOriginApp.appContext.filesDir
            return File(File(base, VENDOR_FOLDER), DesktopConstants.APP_FILES_FOLDER).path
        }

    /**
     * Without the JvmName the property getter and getPlaylistDataFilesPath() would both compile to
     * the same JVM method and clash.
     */
    @get:JvmName("playlistDataFilesPathValue")
    val playlistDataFilesPath: String
        get() = File(tvClientPath, DesktopConstants.APP_PLAY_LIST_FILES_FOLDER).path

    fun getPlaylistDataFilesPath(): String = playlistDataFilesPath

    /** Creates the folder (and its parents) when it is missing. */
    fun ensurePath(path: String): Boolean {
        val folder = File(path)
        // True when the folder already exists or was just made. False when mkdirs fails, for
        // example on a read-only volume.
        return folder.isDirectory || folder.mkdirs()
    }

    /**
     * Absolute path of a downloaded file found by name anywhere under tv-client, or null. A path
     * joined with the legacy separator is tried under each of its names; an existing absolute path
     * is returned as it is. Unfinished downloads (`.part`) are never returned.
     */
    fun findFileByName(name: String): String? = findFile(name) { }

    /** As [findFileByName], on the IO dispatcher, stopping when the coroutine is cancelled. */
    suspend fun findFileByNameCancellable(name: String): String? = withContext(Dispatchers.IO) {
        val context = coroutineContext
        // Checked on every visited file, so a long walk ends soon after the coroutine is
        // cancelled.
        findFile(name) { context.ensureActive() }
    }

    /** The folder named [name] directly inside [directory], or null. */
    fun findFolder(directory: String, name: String): File? =
        File(directory, name).takeIf { name.isNotBlank() && it.isDirectory }

    fun deleteFolder(folder: File): Boolean {
        val deleted = folder.deleteRecursively()
        Timber.tag(TAG).i("deleteFolder() %s deleted=%s", folder.path, deleted)
        return deleted
    }

    /** Deletes every folder in tv-client (the playlists' files); files such as data.json stay. */
    fun deleteAllFoldersInTvClient() {
        // listFiles gives null when tv-client is missing or cannot be read; nothing is deleted
        // then.
        File(tvClientPath).listFiles()?.filter { it.isDirectory }?.forEach { deleteFolder(it) }
    }

    private inline fun findFile(name: String, checkCancelled: () -> Unit): String? {
        val root = File(tvClientPath)
        for (candidate in splitPlaybackPathCandidates(name)) {
            val asFile = File(candidate)
            // An absolute path to an existing file is used as it is, without walking the folders.
            if (asFile.isAbsolute && asFile.isFile) return asFile.absolutePath
            val fileName = asFile.name
            // A candidate that ends in a separator has no file name and is skipped.
            if (fileName.isBlank()) continue
            for (file in root.walkTopDown()) {
                checkCancelled()
                // Names are compared exactly. When several playlist folders hold the same name,
                // the first file in walk order is returned.
                if (file.isFile && file.name == fileName) return file.absolutePath
            }
        }
        Timber.tag(TAG).d("findFileByName() no file named %s", name)
        return null
    }
}
