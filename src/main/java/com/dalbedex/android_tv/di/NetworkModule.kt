package com.dalbedex.android_tv.di

import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.data.playlistDownload.progress.DefaultProgressReporter
import com.dalbedex.android_tv.data.playlistDownload.progress.ProgressReporter
import com.dalbedex.android_tv.data.playlistDownload.utils.DefaultFileStorageChecker
import com.dalbedex.android_tv.data.playlistDownload.utils.FileStorageChecker
import okhttp3.OkHttpClient
import org.koin.dsl.module

/**
 * Playlist download wiring. Singles, so the waiting page observes the same reporter the loader
 * reports to, and every consumer shares one download queue.
 */
val networkModule = module {
    single<FileStorageChecker> { DefaultFileStorageChecker() }
    single<ProgressReporter> { DefaultProgressReporter() }
    // Koin resolves these get() calls when FileLoader is first requested, so the order of the
    // singles does not matter.
    single { FileLoader(get<FileStorageChecker>(), get<ProgressReporter>(), get<OkHttpClient>()) }
}
