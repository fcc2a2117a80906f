/*
 * Decides whether an updated playlist differs from the current one in anything that changes what
 * is drawn. The public entry point compares null state, ids and the fit flag, then pairs items by
 * sorted position and passes each pair to a per-item check. That check compares shared fields and
 * link file ids, then branches on SplitPlaylistPolicy. Split items are compared deeply through
 * private data-class snapshots, whose generated equals compares every constructor field. Non-split
 * items compare only the first link's fitToScreen flag.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.PlaylistItem
import com.dalbedex.android_tv.client.models.PlaylistItemLink

object PlaylistSnapshotComparator {

    fun hasRenderingChanges(current: Playlist?, updated: Playlist?): Boolean {
        // Two nulls count as unchanged; exactly one null counts as a change.
        if (current == null || updated == null) return current != updated
        if (current.id != updated.id) return true
        if (current.fitToVideoSize != updated.fitToVideoSize) return true

        // Sorting by position makes the result independent of list order; sortedBy is stable, so
        // items sharing a position keep their relative order.
        val currentItems = current.playlistItems.sortedBy { it.position }
        val updatedItems = updated.playlistItems.sortedBy { it.position }
        // This size check is required because zip stops at the shorter list, so an appended item
        // would otherwise go unnoticed.
        if (currentItems.size != updatedItems.size) return true

        // The return inside the inline forEach leaves hasRenderingChanges itself on the first
        // differing pair.
        currentItems.zip(updatedItems).forEach { (currentItem, updatedItem) ->
            if (hasItemRenderingChanges(currentItem, updatedItem)) return true
        }
        return false
    }

    private fun hasItemRenderingChanges(current: PlaylistItem, updated: PlaylistItem): Boolean {
        if (current.id != updated.id) return true
        if (current.position != updated.position) return true
        if (current.playlistItemType != updated.playlistItemType) return true
        if (current.isLocal != updated.isLocal) return true
        if (current.playlistItemTitle != updated.playlistItemTitle) return true
        if (current.playlistFileName != updated.playlistFileName) return true
        if (current.duration != updated.duration) return true
        if (current.isTouchAllowed != updated.isTouchAllowed) return true
        // Comparing ordered id lists catches added, removed and reordered links, e.g. [a, b]
        // versus [b, a] counts as a change.
        val currentLinkIds = current.playlistItemLinks.map { it.fileId }
        val updatedLinkIds = updated.playlistItemLinks.map { it.fileId }
        if (currentLinkIds != updatedLinkIds) return true

        val isSplit = SplitPlaylistPolicy.isSupported(current)
        val updatedIsSplit = SplitPlaylistPolicy.isSupported(updated)
        if (isSplit != updatedIsSplit) return true
        // The previous line already returned when the flags differ, so this branch runs only when
        // both items are split.
        if (isSplit || updatedIsSplit) {
            val isSharedFolderSplit = SplitPlaylistPolicy.isSharedFolderSplit(current)
            val updatedIsSharedFolderSplit = SplitPlaylistPolicy.isSharedFolderSplit(updated)
            if (isSharedFolderSplit != updatedIsSharedFolderSplit) return true
            // Folder settings and files are compared only when both items are shared-folder
            // splits; after the line above, the two flags are equal here.
            if (isSharedFolderSplit && updatedIsSharedFolderSplit) {
                if (current.order != updated.order) return true
                if (current.folderItemDuration != updated.folderItemDuration) return true
                if (current.useExactFolderDuration != updated.useExactFolderDuration) return true
                if (folderFilesSnapshot(current) != folderFilesSnapshot(updated)) return true
            }
            if (current.layoutSplitViewType != updated.layoutSplitViewType) return true
            if (current.isContentStretched != updated.isContentStretched) return true
            if (rssRenderingSnapshot(current) != rssRenderingSnapshot(updated)) return true
            if (borderRenderingSnapshot(current) != borderRenderingSnapshot(updated)) return true
            if (current.skipIfNoInternet != updated.skipIfNoInternet) return true
            if (current.pdfScrollEnabled != updated.pdfScrollEnabled) return true
            if (current.secondsToScrollPdfPage != updated.secondsToScrollPdfPage) return true
            if (current.pdfPageDuration != updated.pdfPageDuration) return true

            // Lane snapshots add hydrated file metadata and per-link display settings to the
            // earlier id check, still in link order.
            val currentLanes = current.playlistItemLinks.map { it.toSplitLaneSnapshot() }
            val updatedLanes = updated.playlistItemLinks.map { it.toSplitLaneSnapshot() }
            return currentLanes != updatedLanes
        } else {
            // A missing first link and a null fitToScreen both read as false, so a switch from
            // null to false is not a change.
            val currentFitToScreen = current.playlistItemLinks.firstOrNull()?.fitToScreen == true
            val updatedFitToScreen = updated.playlistItemLinks.firstOrNull()?.fitToScreen == true
            return currentFitToScreen != updatedFitToScreen
        }
    }

    /**
     * Returns null when the item has no RSS config, so two items without one compare equal; the
     * nested file is copied into its own snapshot so that its fields take part in equality.
     */
    private fun rssRenderingSnapshot(item: PlaylistItem): RssRenderingSnapshot? {
        return item.rssConfigs?.let {
            RssRenderingSnapshot(
                url = it.url,
                textSize = it.textSize,
                textColor = it.textColor,
                scrollSpeed = it.scrollSpeed,
                backgroundColor = it.backgroundColor,
                includeTitle = it.includeTitle,
                includeContent = it.includeContent,
                showSeconds = it.showSeconds,
                scrollDirection = it.scrollDirectionValue,
                clockFormat = it.clockFormatValue,
                clockPosition = it.clockPositionValue,
                fileId = it.fileId,
                file = it.file?.let { file ->
                    RssFileSnapshot(
                        id = file.id,
                        fileName = file.fileName,
                        size = file.size,
                        dateCreated = file.dateCreated
                    )
                },
                showClock = it.isClockShown,
                positionY = it.positionY,
                maxAge = it.maxAge
            )
        }
    }

    /**
     * Color is trimmed and lowercased before comparison, so " #FFFFFF " and "#ffffff" compare
     * equal.
     */
    private fun borderRenderingSnapshot(item: PlaylistItem): BorderRenderingSnapshot? {
        return item.bordersSettings?.let {
            BorderRenderingSnapshot(
                size = it.size,
                color = it.color?.trim()?.lowercase()
            )
        }
    }

    /**
     * Builds an order-independent view of the folder files: a null list becomes empty, duplicate
     * ids keep the first entry, and the result is sorted by normalized path and then id, so a mere
     * reordering of the same files does not count as a change.
     */
    private fun folderFilesSnapshot(item: PlaylistItem): List<FolderFileSnapshot> {
        return item.playlistFolderFiles.orEmpty()
            .map {
                FolderFileSnapshot(
                    id = it.id,
                    fileName = it.fileName,
                    title = it.title,
                    dateCreated = it.dateCreated,
                    size = it.size,
                    duration = it.duration,
                    sharedDirectoryPath = SharedFolderSplitMapper.normalizePath(it.sharedDirectoryPath)
                )
            }
            .distinctBy { it.id }
            .sortedWith(compareBy<FolderFileSnapshot> { it.sharedDirectoryPath }.thenBy { it.id })
    }

    /**
     * A null fitToScreen maps to false, matching the non-split branch.
     */
    private fun PlaylistItemLink.toSplitLaneSnapshot(): SplitLaneSnapshot {
        return SplitLaneSnapshot(
            fileId = fileId,
            hydratedFileId = file?.id,
            fileName = file?.fileName,
            fileTitle = file?.title,
            fileSize = file?.size,
            fileDuration = file?.duration,
            url = link,
            zoomLevel = zoomLevel,
            pdfStartPage = pdfStartPage,
            duration = duration,
            refreshInterval = refreshInterval,
            fitToScreen = fitToScreen == true
        )
    }

    /**
     * Equality of these snapshots drives the RSS comparison, so only fields listed here can
     * trigger a change.
     */
    private data class RssRenderingSnapshot(
        val url: String,
        val textSize: Int,
        val textColor: String,
        val scrollSpeed: Int,
        val backgroundColor: String,
        val includeTitle: Boolean,
        val includeContent: Boolean,
        val showSeconds: Boolean,
        val scrollDirection: Int,
        val clockFormat: Int,
        val clockPosition: Int,
        val fileId: String?,
        val file: RssFileSnapshot?,
        val showClock: Boolean,
        val positionY: Int,
        val maxAge: Int
    )

    private data class RssFileSnapshot(
        val id: String,
        val fileName: String,
        val size: Double,
        val dateCreated: String
    )

    /**
     * Holds the border size and the normalized color.
     */
    private data class BorderRenderingSnapshot(
        val size: Int,
        val color: String?
    )

    /**
     * Path is stored already normalized so it can serve as the primary sort key.
     */
    private data class FolderFileSnapshot(
        val id: String,
        val fileName: String,
        val title: String,
        val dateCreated: String,
        val size: Double,
        val duration: String?,
        val sharedDirectoryPath: String?
    )

    /**
     * Holds both the link's own fileId and the id of its loaded file, so a change in either one
     * registers.
     */
    private data class SplitLaneSnapshot(
        val fileId: String?,
        val hydratedFileId: String?,
        val fileName: String?,
        val fileTitle: String?,
        val fileSize: Double?,
        val fileDuration: String?,
        val url: String?,
        val zoomLevel: Int,
        val pdfStartPage: Int?,
        val duration: String?,
        val refreshInterval: String?,
        val fitToScreen: Boolean
    )
}
