/*
 * Checks the plan PlaylistFileDownloadPlanner.build makes from a Playlist: which files it lists,
 * under which cache names, in which order, and which problems it reports as blocking. The helpers
 * fill in only the fields the planner is given. Each item's type is passed as its enum ordinal,
 * and its position equals its id.
 */
package com.dalbedex.android_tv.client.services

import com.dalbedex.android_tv.client.enumerations.PlaylistItemType
import com.dalbedex.android_tv.client.models.File
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.PlaylistItem
import com.dalbedex.android_tv.client.models.PlaylistItemLink
import com.dalbedex.android_tv.client.models.RssTicketSettings
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

/** What PlaylistFileDownloadPlanner plans to fetch for a playlist (the rule the media download rests on). */
class PlaylistFileDownloadPlannerTest {
    /**
     * The name serves as both the file name and the display name; folder is set only for files
     * found in a shared folder.
     */
    private fun file(id: String, name: String, folder: String? = null) =
        File(id, name, true, name, "2024-01-01T00:00:00", 1.0, "user", null, folder)

    private fun item(id: Int, type: PlaylistItemType, vararg links: PlaylistItemLink, split: Int? = null,
                     local: Boolean = false, folderFiles: List<File>? = null, rss: RssTicketSettings? = null) =
        PlaylistItem(id = id, playlistItemType = type.ordinal, position = id, playlistItemLinks = links.toList(),
            layoutSplitViewType = split, isLocal = local, playlistFolderFiles = folderFiles, rssConfigs = rss)

    /**
     * fileId defaults to the file's own id, so link(null, fileId = ...) stands for a link whose
     * File object is not filled in.
     */
    private fun link(file: File?, fileId: String? = file?.id, path: String? = null) =
        PlaylistItemLink(file = file, fileId = fileId, link = path)

    @Test
    fun eachFileIsPlannedOnceFileItemsSplitLanesAndTickerTogether() {
        val image = file("img-1", "image.png")
        val clip = file("clip-2", "clip.mp4")
        val feed = file("rss-3", "feed.xml")
        // The ticker settings go through Gson from JSON with the feed file serialized inside, so
        // the File reaches the planner under the JSON keys RssTicketSettings maps.
        val rss = Gson().fromJson("""{"Url":"http://x/rss","FileId":"rss-3","File":${Gson().toJson(feed)}}""", RssTicketSettings::class.java)
        val playlist = Playlist(id = 5, playlistTitle = "Mixed", playlistItems = listOf(
            item(1, PlaylistItemType.File, link(image)),
            item(2, PlaylistItemType.File, link(image), link(clip), split = 1),
            item(3, PlaylistItemType.File, link(null, fileId = "not-hydrated")),
            item(4, PlaylistItemType.Url, link(null)),
            item(5, PlaylistItemType.None, rss = rss),
        ))

        val plan = PlaylistFileDownloadPlanner.build(playlist)

        // The image shared by a plain item and a split lane is fetched once in its plain form; the split-only
        // clip under its split cache name; the link without a file is left out.
        assertEquals(listOf("image.png", "split-file-clip-2.mp4", "feed.xml"), plan.files.map { it.fileName })
        // Ids come in the order they first appear across the items (img-1 from item 1, clip-2 from
        // the split item, rss-3 from the ticker); img-1's split lane adds no second entry.
        assertEquals(listOf("img-1", "clip-2", "rss-3"), plan.files.map { it.id })
        // A link without a file and the Url item are left out without any blocking error.
        assertEquals(emptyList<String>(), plan.blockingErrors)
    }

    @Test
    fun sharedFolderLaneWithoutFilesBlocksThePlaylist() {
        // Written in Kotlin, the folder reads \\srv\Left\ while the lane path is \\srv\left; the
        // file still maps to lane 0, so the match ignores case and the trailing backslash.
        val left = file("left-1", "a.jpg", folder = "\\\\srv\\Left\\")
        val playlist = Playlist(id = 6, playlistTitle = "Folders", playlistItems = listOf(
            item(1, PlaylistItemType.LocalFile, link(null, path = "\\\\srv\\left"), link(null, path = "\\\\srv\\right"),
                split = 1, local = true, folderFiles = listOf(left)),
        ))

        val plan = PlaylistFileDownloadPlanner.build(playlist)

        // A shared-folder file is cached as shared-folder-<id> plus its extension.
        assertEquals(listOf("shared-folder-left-1.jpg"), plan.files.map { it.fileName })
        // Lane 1 (\\srv\right) has no mapped files, and that makes the whole playlist blocked.
        assertEquals(listOf("shared-folder itemId=1 lane=1 has no mapped files"), plan.blockingErrors)
    }
}
