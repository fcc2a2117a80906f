package com.dalbedex.android_tv.presentation.pages.configuration

/**
 * UI state for server configuration; OnError is followed at once by Default.
 */
sealed class ConfigurationUiState {
    data object Default : ConfigurationUiState()

    data class OnSuccess(
        val code: String,
        val timeLeft: String,
    ) : ConfigurationUiState()

    data class OnError(
        val message: String,
    ) : ConfigurationUiState()
}
