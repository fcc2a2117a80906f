/*
 * Downloads one playlist file into a directory and feeds its progress into counters shared with
 * other calls. downloadItem first rejects names that resolve outside the directory. It then counts
 * a file that is already complete on disk without downloading it. Otherwise it hands the work to
 * loader.downloadFile, whose callbacks update the shared totals. Errors are reported and
 * swallowed, while cancellation is logged and rethrown.
 */
package com.dalbedex.android_tv.client.services

import com.google.common.util.concurrent.AtomicDouble
import com.dalbedex.android_tv.client.models.File
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.data.playlistDownload.progress.DownloadProgressSession
import com.dalbedex.android_tv.data.playlistDownload.utils.FileStorageChecker
import com.dalbedex.android_tv.diagnostics.TestLog
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Compares canonical paths, so ".." and symlinks are resolved first. With dir "/d" and fileName
 * "../x", the target becomes "/x" and fails the "/d/" prefix. The length check rejects a name such
 * as "." that resolves to the directory itself.
 */
private fun isInsideDir(dir: String, target: java.io.File): Boolean {
    val basePath = java.io.File(dir, ".").canonicalPath
    // The added separator keeps a sibling such as "/data/ab" from matching a base of "/data/a".
    val prefix = if (basePath.endsWith(java.io.File.separator)) basePath else basePath + java.io.File.separator
    val targetPath = target.canonicalPath
    return targetPath.startsWith(prefix) && targetPath.length > prefix.length
}

/**
 * True when the file is on disk at the size the playlist gives (in KB).
 */
internal fun isDownloadedFileReady(
    fileStorageChecker: FileStorageChecker,
    localFile: java.io.File,
    expectedSizeKb: Double,
): Boolean = localFile.isFile && fileStorageChecker.isFullyDownloaded(localFile, expectedSizeKb)

internal suspend fun downloadItem(
    dir: String,
    item: File,
    loader: FileLoader,
    session: DownloadProgressSession,
    downloadedFilesAmount: AtomicInteger,
    downloadedMb: AtomicDouble,
    playlist: Playlist,
) {
    try {
        val targetFile = java.io.File(dir, item.fileName)
        if (!isInsideDir(dir, targetFile)) {
            throw IOException("File name ${item.fileName} resolves outside of $dir")
        }
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "FileLoader.downloadItems.file.start playlistId=${playlist.id} fileId=${item.id} fileName=${item.fileName} size=${item.size} target=${targetFile.path}"
            )
        }
        // A file already on disk still counts its full size, so totals match a fresh download:
        // a size of 2048 KB adds 2.0 MB.
        if (isDownloadedFileReady(loader.fileStorageChecker, targetFile, item.size)) {
            loader.progressReporter.report(
                session = session,
                downloadedFilesCount = downloadedFilesAmount.incrementAndGet(),
                downloadedMbTotal = downloadedMb.addAndGet(item.size / 1024.0),
            )
            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "FileLoader.downloadItems.file.alreadyDownloaded playlistId=${playlist.id} fileId=${item.id} fileName=${item.fileName}"
                )
            }
            return
        }

        try {
            // Each onProgress value is added to the shared MB total, so it is treated as an
            // increment. onLoad only bumps the file count and reuses the current total.
            loader.downloadFile(
                file = targetFile,
                id = item.id,
                expectedSizeKb = item.size,
                onProgress = { mb ->
                    loader.progressReporter.report(
                        session = session,
                        downloadedFilesCount = downloadedFilesAmount.get(),
                        downloadedMbTotal = downloadedMb.addAndGet(mb),
                    )
                },
                onLoad = {
                    loader.progressReporter.report(
                        session = session,
                        downloadedFilesCount = downloadedFilesAmount.incrementAndGet(),
                        downloadedMbTotal = downloadedMb.get(),
                    )
                }
            )
        } catch (e: IOException) {
            // The failure is reported with its full stack trace and then swallowed, so the caller
            // sees a normal return.
            loader.progressReporter.error(
                "Error downloading ${item.fileName}: ${e.stackTraceToString()}",
                session,
            )
            TestLog.e(
                e,
                "FileLoader.downloadItems.file.IOException playlistId=${playlist.id} fileId=${item.id} fileName=${item.fileName}"
            )
        }
    } catch (e: CancellationException) {
        Timber.e("Cancellation : ${e.message}")
        TestLog.e(e, "FileLoader.downloadItems.file.cancelled playlistId=${playlist.id}")
        // Rethrown so that cancellation still stops the caller. This catch must stay ahead of the
        // generic Exception catch, which would otherwise swallow it.
        throw e
    } catch (e: Exception) {
        // This also catches the outside-directory IOException, since that is thrown outside the
        // inner try. Only its message is reported here.
        loader.progressReporter.error(
            "Error downloading ${item.fileName}: ${e.message}",
            session,
        )
        TestLog.e(
            e,
            "FileLoader.downloadItems.file.Exception playlistId=${playlist.id} fileId=${item.id} fileName=${item.fileName}"
        )
    }
}
