/*
 * States of the waiting screen: demonstration, idle, loading with sizes in megabytes, file counts
 * and a progress value, or completed with a playlist title.
 */
package com.dalbedex.android_tv.presentation.pages.wait

sealed class WaitingUiState {

    data object StartDemonstration : WaitingUiState()

    object IDLE : WaitingUiState()

    class Loading(
        val playlistTitle : String,
        val downloadedSizeMb: Double,
        val totalSizeMb: Double,
        val totalFiles: Int,
        val downloadedFiles: Int,
        val progress: Int,
    ) : WaitingUiState()

    /** Все файлы плейлиста загружены. */
    data class Completed(val title: String) : WaitingUiState()

}
