package com.dalbedex.android_tv.presentation.pages.configuration

/**
 * UI state for server configuration; each OnError is a new instance, so a repeated error is
 * emitted again.
 */
sealed class ConfigurationUiState {
    data object Default : ConfigurationUiState()

    data class OnSuccess(
        val code: String,
        val timeLeft: String,
    ) : ConfigurationUiState()

    class OnError(
        val message: String,
    ) : ConfigurationUiState()
}
