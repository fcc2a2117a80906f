/*
 * Builds one ExoPlayer SimpleCache in the playlist data directory on first use and keeps it so
 * later calls get the same instance.
 */
package com.dalbedex.android_tv.client.services.singletones.u441acheManager

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper
import java.io.File

object CacheManager {
    private var cache: SimpleCache? = null

    @OptIn(UnstableApi::class)
    fun getCache(context: Context): SimpleCache {
        // The first call creates and stores the cache, and after that the stored one is returned.
        return cache ?: createCache(context)
    }

    @OptIn(UnstableApi::class)
    private fun createCache(context: Context): SimpleCache {
        val cacheDir = File(DirectoryHelper.playlistDataFilesPath, "exoplayer_cache")
        // The cache evicts least recently used entries above 400 × 1024 × 1024 = 419,430,400
        // bytes.
        val evictor = LeastRecentlyUsedCacheEvictor(400L * 1024 * 1024)
        val newCache = SimpleCache(cacheDir, evictor)
        cache = newCache
        return newCache
    }
}
