/*
 * Turns playlist items into the PlaybackItem entries the player runs. toPlaybackItems sorts items
 * by position and expands local folder items that SplitPlaylistPolicy rejects into one entry per
 * folder file. It renumbers every entry from 1; all other items go through toPlaybackItem. Items
 * the policy accepts become one Split entry whose two lanes are each either a single file or web
 * source, or an ordered list of shared-folder files. Media kind comes from file-name helpers, and
 * durations are "HH:MM:SS" strings parsed by DurationConverter and rebuilt by
 * formatMillisToDurationString.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

import com.dalbedex.android_tv.client.enumerations.Order
import com.dalbedex.android_tv.client.enumerations.PlaylistItemType
import com.dalbedex.android_tv.client.models.File
import com.dalbedex.android_tv.client.models.PlaylistItem
import com.dalbedex.android_tv.client.models.PlaylistItemLink
import com.dalbedex.android_tv.data.convertors.DurationConverter
import com.dalbedex.android_tv.utils.extractSplitYouTubeVideoId

import java.util.Locale

/**
 * nextPosition counts emitted entries, not input positions, so expanded folders shift later items:
 * a folder item with three files at position 1 followed by an item at position 2 yields positions
 * 1, 2, 3 and 4.
 */
fun List<PlaylistItem>.toPlaybackItems(): List<PlaybackItem> {
    val locale = Locale.getDefault()
    val result = mutableListOf<PlaybackItem>()
    var nextPosition = 1

    for (item in sortedBy { it.position }) {
        // Split-capable local items are not expanded here; they fall through to toPlaybackItem,
        // which builds a Split entry. A local folder item whose file list is null is dropped and
        // uses up no position.
        if (item.isLocal && !SplitPlaylistPolicy.isSupported(item)) {
            val files = item.playlistFolderFiles ?: continue
            val orderedFiles = files.orderFolderFiles(item, locale)

            if (!item.useExactFolderDuration) {
                // Here "00:00:00" means 30 seconds and a null or blank duration means 5 minutes.
                val totalDurationStr =
                    if (item.duration == "00:00:00") "00:00:30" else (item.duration?.takeIf { it.isNotBlank() } ?: "00:05:00")
                val totalAllowedMs = DurationConverter.stringToDuration(totalDurationStr).toMillis()
                var accumulatedMs = 0L

                // Folder files are added until the item's total duration is used up; the last one is trimmed.
                for (file in orderedFiles) {
                    val playbackItem = file.toPlaybackItemFromFolderFile(item, nextPosition)
                    val itemMs = DurationConverter.stringToDuration(playbackItem.duration).toMillis()

                    // Example: a total of 00:01:00 and three 25-second files adds the first two
                    // (50 000 ms), trims the third to 00:00:10 and stops. If the files fill the
                    // total exactly, the next file has 0 ms left and is skipped before the loop
                    // breaks.
                    if (accumulatedMs + itemMs <= totalAllowedMs) {
                        result.add(playbackItem)
                        nextPosition++
                        accumulatedMs += itemMs
                    } else {
                        val remainingMs = totalAllowedMs - accumulatedMs
                        if (remainingMs > 0) {
                            playbackItem.duration = formatMillisToDurationString(remainingMs)
                            result.add(playbackItem)
                            nextPosition++
                        }
                        break
                    }
                }
            } else {
                // With exact folder duration each file keeps its own folderFileDuration and no
                // total cap applies.
                for (file in orderedFiles) {
                    result.add(file.toPlaybackItemFromFolderFile(item, nextPosition))
                    nextPosition++
                }
            }
        } else {
            result.add(item.toPlaybackItem(nextPosition))
            nextPosition++
        }
    }

    return result
}

/**
 * A given position overrides the item's own, which toPlaybackItems uses for renumbering.
 * playlistItemType is an Int compared against enum ordinals.
 */
fun PlaylistItem.toPlaybackItem(position: Int? = null): PlaybackItem {
    if (SplitPlaylistPolicy.isSupported(this)) {
        return toSplitPlaybackItem(position)
    }

    val firstLink = playlistItemLinks.firstOrNull()
    val title = playlistItemTitle

    val type: PlaybackItemType
    var url: String? = null
    var path: String? = null
    var isBadFile: Boolean? = null
    var pdfScrollEnabled: Boolean = false
    var secondsToScrollPdfPage: Int? = null
    var pdfStartPage: Int? = null

    // A missing linked file or an unrecognised file type still produces an entry, typed Image and
    // marked Error, so the player can show the failure in sequence.
    if (playlistItemType == PlaylistItemType.File.ordinal) {
        val file = firstLink?.file
        if (file == null) {
            type = PlaybackItemType.Image
            isBadFile = true
        } else {
            // Classification uses the name of the resolved absolute path, falling back to an empty
            // string when it cannot be resolved.
            if (isImageFile(file.fileName.getAbsolutePathToFile()?.name ?: "")) {
                type = PlaybackItemType.Image
                path = file.fileName
            } else if (isVideoFile(file.fileName.getAbsolutePathToFile()?.name ?: "")) {
                type = PlaybackItemType.ExVideo
                path = file.fileName
            } else if (isPdfFile(file.fileName.getAbsolutePathToFile()?.name ?: "")) {
                type = PlaybackItemType.Pdf
                path = file.fileName
                pdfScrollEnabled = this.pdfScrollEnabled
                secondsToScrollPdfPage = this.secondsToScrollPdfPage
                // firstLink is known non-null here, since file was read from it.
                pdfStartPage = firstLink.pdfStartPage
            } else {
                type = PlaybackItemType.Image
                isBadFile = true
            }
        }
    } else if (playlistItemType == PlaylistItemType.Mixed.ordinal) {
        // Mixed and LocalFile items get a type but no url or path.
        type = PlaybackItemType.Foreground
    } else if (playlistItemType == PlaylistItemType.LocalFile.ordinal) {
        type = PlaybackItemType.WebPage
    } else {
        // Every other type treats the item title as the address; YouTube detection is a plain
        // substring check on it.
        if (title == null) {
            type = PlaybackItemType.WebPage
            isBadFile = true
        } else {
            if (title.isYouTubeUrl()) {
                type = PlaybackItemType.YtVideo
                url = title
            } else {
                type = PlaybackItemType.WebPage
                url = title
            }
        }
    }

    // Unlike the folder path, "00:00:00" and null both become 5 minutes here, and a blank string
    // is passed through unchanged.
    val duration = if (this.duration == "00:00:00") "00:05:00" else (this.duration ?: "00:05:00")
    return PlaybackItem(
        id = id.toString(),
        position = position ?: this.position,
        name = playlistFileName ?: title,
        duration = duration,
        type = type,
        url = url,
        path = path,
        state = if (isBadFile == true) PlaybackItemState.Error else PlaybackItemState.None,
        pdfScrollEnabled = pdfScrollEnabled,
        secondsToScrollPdfPage = secondsToScrollPdfPage,
        pdfStartPage = pdfStartPage ?: 1,
        isLead = isLead,
        skipIfNoInternet = skipIfNoInternet,
        isTouchAllowed = isTouchAllowed,
        zoomLevel = firstLink?.zoomLevel ?: 100,
        rssConfigs = rssConfigs,
        timerConfig = timerConfig,
        fitToScreen = firstLink?.fitToScreen == true,
    )
}

/**
 * Builds one entry for a file inside a folder item. The item supplies the shared settings, and
 * useSplitClassifier selects the extension-set classifiers used for split lanes instead of the
 * legacy ones. The name falls back to the file title when fileName is blank, and PDF page time
 * comes from pdfPageDuration, defaulting to 5 seconds.
 */
private fun com.dalbedex.android_tv.client.models.File.toPlaybackItemFromFolderFile(
    item: PlaylistItem,
    position: Int,
    useSplitClassifier: Boolean = false,
): PlaybackItem {
    val playbackName = fileName.ifBlank { title }
    var state = PlaybackItemState.None
    val pdfSecs = item.pdfPageDuration?.let {
        DurationConverter.stringToDuration(it).toSeconds().toInt()
    } ?: 5

    val type = when {
        // Each when branch condition is itself an if expression that picks the classifier family.
        if (useSplitClassifier) {
            playbackName.isSupportedSplitImage()
        } else {
            playbackName.isLegacyImage()
        } -> PlaybackItemType.Image
        if (useSplitClassifier) {
            playbackName.isSupportedSplitVideo()
        } else {
            playbackName.isLegacyVideo()
        } -> PlaybackItemType.ExVideo
        if (useSplitClassifier) {
            playbackName.isSupportedSplitPdf()
        } else {
            playbackName.isLegacyPdf()
        } -> PlaybackItemType.Pdf
        else -> {
            // Unrecognised files become an Image in Error state rather than being dropped.
            state = PlaybackItemState.Error
            PlaybackItemType.Image
        }
    }

    // Folder entries always allow PDF scrolling, never skip when offline and use zoom 100,
    // whatever the parent item holds.
    return PlaybackItem(
        id = id,
        position = position,
        name = playbackName,
        duration = folderFileDuration(item, type),
        type = type,
        url = null,
        path = fileName,
        state = state,
        pdfScrollEnabled = true,
        secondsToScrollPdfPage = pdfSecs,
        pdfStartPage = item.playlistItemLinks.firstOrNull()?.pdfStartPage ?: 1,
        isLead = item.isLead,
        skipIfNoInternet = false,
        isTouchAllowed = item.isTouchAllowed,
        zoomLevel = 100,
        rssConfigs = item.rssConfigs,
        timerConfig = item.timerConfig,
        fitToScreen = item.playlistItemLinks.firstOrNull()?.fitToScreen == true,
    )
}

/**
 * Shared-folder splits build each lane from a folder listing, and other splits build each lane
 * from one link. requireNotNull throws if the policy resolves no layout. Only lanes[0] and
 * lanes[1] are used, so fewer than two links throws and extra links are ignored.
 */
private fun PlaylistItem.toSplitPlaybackItem(position: Int?): PlaybackItem {
    val layout = requireNotNull(SplitPlaylistPolicy.resolveLayout(this))
    val sharedFolderSplit = SplitPlaylistPolicy.isSharedFolderSplit(this)
    val lanes = if (sharedFolderSplit) {
        playlistItemLinks.mapIndexed { laneIndex, link ->
            link.toSplitSharedFolderLane(
                parent = this,
                laneIndex = laneIndex,
            )
        }
    } else {
        playlistItemLinks.map { link -> link.toSplitPlaybackLane(this) }
    }

    return PlaybackItem(
        id = id.toString(),
        position = position ?: this.position,
        name = playlistFileName ?: playlistItemTitle,
        // With exact folder duration the split lasts as long as its longest lane.
        duration = if (sharedFolderSplit && useExactFolderDuration) {
            // Example: lane totals of 40 s and 75 s give 00:01:15. Because each folder item counts
            // at least 1 s, the total is zero only when a lane list is empty, which falls back to
            // the parent duration.
            lanes
                .maxOfOrNull { lane ->
                    lane.sharedFolder?.items.orEmpty().sumOf { item -> item.durationMs }
                }
                ?.takeIf { duration -> duration > 0L }
                ?.let { durationMs -> formatMillisToDurationString(durationMs) }
                ?: duration.toSplitParentDuration()
        } else {
            duration.toSplitParentDuration()
        },
        type = PlaybackItemType.Split,
        url = null,
        path = null,
        state = PlaybackItemState.None,
        pdfScrollEnabled = pdfScrollEnabled,
        secondsToScrollPdfPage = secondsToScrollPdfPage,
        pdfStartPage = 1,
        isLead = isLead,
        skipIfNoInternet = skipIfNoInternet,
        isTouchAllowed = isTouchAllowed,
        zoomLevel = 100,
        rssConfigs = rssConfigs,
        timerConfig = null,
        split = SplitPlayback(
            layout = layout,
            first = lanes[0],
            second = lanes[1],
            isContentStretched = isContentStretched == true,
            border = bordersSettings?.let { settings ->
                SplitBorderSettings(
                    sizeLevel = settings.size,
                    color = settings.color,
                )
            },
        ),
    )
}

/**
 * Floor for each shared-folder item's play time, so a zero-length entry still counts as 1 second.
 */
private const val MIN_SHARED_FOLDER_ITEM_DURATION_MS = 1_000L

/**
 * Lane content comes from SharedFolderSplitMapper, ordered by the parent's order rule. The lane
 * type mirrors the first file, or Image when the folder is empty. The lane name is one-based
 * ("Shared Folder 1"). A blank source link or an empty listing marks the lane Error.
 */
private fun PlaylistItemLink.toSplitSharedFolderLane(
    parent: PlaylistItem,
    laneIndex: Int,
): SplitPlaybackLane {
    val files = SharedFolderSplitMapper.filesForLane(parent, this)
    val orderedItems = files
        .orderFolderFiles(parent, Locale.getDefault())
        .map { file ->
            file.toSplitSharedFolderItem(
                parent = parent,
                link = this,
            )
        }
    // link here is the receiver PlaylistItemLink's own link property.
    val sourceKey = SharedFolderSplitMapper.sourceKey(link)
    return SplitPlaybackLane(
        type = orderedItems.firstOrNull()?.content?.type ?: PlaybackItemType.Image,
        name = "Shared Folder ${laneIndex + 1}",
        fileId = null,
        fileName = null,
        url = null,
        path = null,
        state = if (link.isNullOrBlank() || orderedItems.isEmpty()) {
            PlaybackItemState.Error
        } else {
            PlaybackItemState.None
        },
        zoomLevel = zoomLevel,
        pdfStartPage = pdfStartPage ?: 1,
        pdfScrollEnabled = true,
        secondsToScrollPdfPage = parent.pdfPageDuration?.let {
            DurationConverter.stringToDuration(it).toSeconds().toInt()
        } ?: 5,
        isMuted = true,
        fitToScreen = fitToScreen == true,
        sharedFolder = SplitSharedFolder(
            sourceKey = sourceKey,
            items = orderedItems,
        ),
    )
}

/**
 * Position 0 is passed because lane items are ordered by their list index, not by position. The
 * split classifier is used so lane files follow the same type rules as single-file lanes.
 */
private fun File.toSplitSharedFolderItem(
    parent: PlaylistItem,
    link: PlaylistItemLink,
): SplitSharedFolderItem {
    val playbackItem = toPlaybackItemFromFolderFile(
        item = parent,
        position = 0,
        useSplitClassifier = true,
    )
    // The string duration from folderFileDuration is clamped up to
    // MIN_SHARED_FOLDER_ITEM_DURATION_MS.
    val durationMs = DurationConverter.stringToDuration(playbackItem.duration)
        .toMillis()
        .coerceAtLeast(MIN_SHARED_FOLDER_ITEM_DURATION_MS)

    return SplitSharedFolderItem(
        content = SplitPlaybackLane(
            type = playbackItem.type,
            name = playbackItem.name,
            fileId = id,
            fileName = fileName,
            url = null,
            path = sharedFolderPlaybackPath(),
            state = playbackItem.state ?: PlaybackItemState.Error,
            zoomLevel = link.zoomLevel,
            pdfStartPage = link.pdfStartPage ?: 1,
            pdfScrollEnabled = playbackItem.pdfScrollEnabled,
            secondsToScrollPdfPage = playbackItem.secondsToScrollPdfPage,
            isMuted = true,
            fitToScreen = link.fitToScreen == true,
        ),
        durationMs = durationMs,
    )
}

private fun PlaylistItemLink.toSplitPlaybackLane(parent: PlaylistItem): SplitPlaybackLane {
    // A non-blank stored fileId wins over the embedded file's id, and the file is copied with that
    // id when they differ.
    val fileReference = file?.let { file ->
        val canonicalFileId = fileId?.takeIf { storedFileId ->
            storedFileId.isNotBlank()
        } ?: file.id
        if (canonicalFileId == file.id) file else file.copy(id = canonicalFileId)
    }
    val normalizedWebUrl = link?.takeIf { value -> value.isNotBlank() }
    val localSource = fileReference?.toSplitLaneSourceOrNull()
    // A file reference, either a stored id or an embedded file, takes precedence over the web
    // link. A reference whose file is absent or of an unsupported type gives an invalid source
    // even when a link is present.
    val hasConcreteFileReference = !fileId.isNullOrBlank() || fileReference != null
    val source = when {
        hasConcreteFileReference -> {
            localSource ?: SplitLaneSource.invalid(fileReference?.fileName)
        }

        normalizedWebUrl != null -> SplitLaneSource(
            type = if (normalizedWebUrl.extractSplitYouTubeVideoId() != null) {
                PlaybackItemType.YtVideo
            } else {
                PlaybackItemType.WebPage
            },
            name = normalizedWebUrl,
            url = normalizedWebUrl,
        )

        else -> SplitLaneSource.invalid(fileReference?.fileName)
    }

    return SplitPlaybackLane(
        type = source.type,
        name = source.name,
        fileId = fileId ?: fileReference?.id,
        fileName = source.fileName,
        url = source.url,
        path = source.path,
        state = source.state,
        zoomLevel = zoomLevel,
        pdfStartPage = pdfStartPage ?: 1,
        pdfScrollEnabled = parent.pdfScrollEnabled,
        secondsToScrollPdfPage = parent.secondsToScrollPdfPage,
        isMuted = true,
        fitToScreen = fitToScreen == true,
    )
}

/**
 * Intermediate result of deciding what a single split lane shows, before it is copied into
 * SplitPlaybackLane.
 */
private data class SplitLaneSource(
    val type: PlaybackItemType,
    val name: String,
    val fileName: String? = null,
    val url: String? = null,
    val path: String? = null,
    val state: PlaybackItemState = PlaybackItemState.None,
) {
    companion object {
        /**
         * The name falls back to a fixed label when no file name is known; the state is always
         * Error.
         */
        fun invalid(fileName: String?): SplitLaneSource =
            SplitLaneSource(
                type = PlaybackItemType.Image,
                name = fileName ?: "Invalid split source",
                fileName = fileName,
                state = PlaybackItemState.Error,
            )
    }
}

/**
 * Returns null for unsupported types so the caller can substitute an invalid source.
 */
private fun File.toSplitLaneSourceOrNull(): SplitLaneSource? {
    val type = when {
        fileName.isSupportedSplitImage() -> PlaybackItemType.Image
        fileName.isSupportedSplitVideo() -> PlaybackItemType.ExVideo
        fileName.isSupportedSplitPdf() -> PlaybackItemType.Pdf
        else -> return null
    }

    return SplitLaneSource(
        type = type,
        name = fileName.ifBlank { title },
        fileName = fileName,
        path = splitPlaybackPath(),
    )
}

/**
 * ASC and DESC compare names lowercased in the given locale; DATE sorts by dateCreated, oldest
 * first.
 */
private fun List<File>.orderFolderFiles(item: PlaylistItem, locale: Locale): List<File> =
    when (item.order) {
        Order.ASC -> sortedBy { it.fileName.lowercase(locale) }
        Order.DESC -> sortedByDescending { it.fileName.lowercase(locale) }
        Order.DATE -> sortedBy { it.dateCreated }
    }

private fun com.dalbedex.android_tv.client.models.File.folderFileDuration(
    item: PlaylistItem,
    type: PlaybackItemType,
): String {
    // Videos play no longer than their real length, capped by the folder item duration if set.
    if (type == PlaybackItemType.ExVideo) {
        val actual = duration
        if (!actual.isNullOrBlank() && actual != "00:00:00") {
            val actualMs = DurationConverter.stringToDuration(actual).toMillis()
            val configured = item.folderItemDuration
            val configuredMs = if (!configured.isNullOrBlank() && configured != "00:00:00") {
                DurationConverter.stringToDuration(configured).toMillis()
            } else {
                Long.MAX_VALUE
            }
            return formatMillisToDurationString(minOf(actualMs, configuredMs))
        }
    }

    // Non-videos, and videos without a known length, use the configured folder item duration, then
    // the file's own duration, then 10 seconds.
    return when {
        !item.folderItemDuration.isNullOrBlank() && item.folderItemDuration != "00:00:00" ->
            requireNotNull(item.folderItemDuration)
        !duration.isNullOrBlank() -> duration
        else -> "00:00:10"
    }
}

/**
 * Null, blank or zero parent durations become 5 minutes.
 */
private fun String?.toSplitParentDuration(): String {
    val value = this
    return if (value.isNullOrBlank() || value == "00:00:00") "00:05:00" else value
}

private val SPLIT_IMAGE_EXTENSIONS = setOf(
    "jpg", "jpeg", "png", "gif", "bmp", "webp", "wbmp", "heic", "heif", "avif",
)

private val SPLIT_VIDEO_EXTENSIONS = setOf(
    "mp4", "mov", "m4v", "3gp", "3gpp", "avi", "flv", "mpeg", "mpg", "m3u8", "ts",
    "mpd", "m4s", "ism", "ismv", "isma", "webm", "mkv",
)

/**
 * The split checks accept a file if either the fixed extension set or the shared helper matches; a
 * helper that throws counts as no match.
 */
private fun String.isSupportedSplitImage(): Boolean =
    splitExtension() in SPLIT_IMAGE_EXTENSIONS || runCatching { isImageFile(this) }.getOrDefault(false)

private fun String.isSupportedSplitVideo(): Boolean =
    splitExtension() in SPLIT_VIDEO_EXTENSIONS || runCatching { isVideoFile(this) }.getOrDefault(false)

private fun String.isSupportedSplitPdf(): Boolean =
    splitExtension() == "pdf" || runCatching { isPdfFile(this) }.getOrDefault(false)

/**
 * The legacy checks trust the shared helper and use the extension only when the helper throws.
 */
private fun String.isLegacyImage(): Boolean =
    runCatching { isImageFile(this) }.getOrElse { isImageFileExtension() }

private fun String.isLegacyVideo(): Boolean =
    runCatching { isVideoFile(this) }.getOrElse { isVideoFileExtension() }

private fun String.isLegacyPdf(): Boolean =
    runCatching { isPdfFile(this) }.getOrElse { splitExtension() == "pdf" }

/**
 * Takes the text after the last dot, lowercased; a name without a dot yields "", which matches no
 * extension.
 */
private fun String.splitExtension(): String =
    substringAfterLast('.', missingDelimiterValue = "").lowercase()

private fun String.isYouTubeUrl(): Boolean =
    contains("youtube.com", ignoreCase = true) || contains("youtu.be", ignoreCase = true)

/**
 * Example: 3 725 000 ms gives 01:02:05. Hours are not wrapped, so 25 hours prints as 25:00:00.
 */
private fun formatMillisToDurationString(millis: Long): String {
    val seconds = (millis / 1000) % 60
    val minutes = (millis / (1000 * 60)) % 60
    val hours = millis / (1000 * 60 * 60)
    return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
}
