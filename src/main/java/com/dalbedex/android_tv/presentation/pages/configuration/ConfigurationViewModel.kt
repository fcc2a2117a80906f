/*
 * Checks a user-entered server host, stores the resulting connection settings, then asks the auth
 * repository for a pairing code and publishes the outcome as ConfigurationUiState through uiState.
 * startConnectionToServer calls isValidHost first; only a valid host leads to
 * saveServerConnectionConfiguration and a coroutine on viewModelScope. On success the code and
 * time left are exposed, the user flow moves to Pairing, and both server clients switch URL; on
 * failure the stored connection values are cleared and the flow position is restored.
 */
package com.dalbedex.android_tv.presentation.pages.configuration

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.common.ConnectionProperties
import com.dalbedex.android_tv.data.ConnectionConfigs
import com.dalbedex.android_tv.domain.repository.AppPages
import com.dalbedex.android_tv.domain.repository.IAppUserFlow
import com.dalbedex.android_tv.domain.repository.IAuthRepository
import com.dalbedex.android_tv.utils.extentions.addProtocolToIpAddress

import java.net.URI
import java.net.URISyntaxException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import okhttp3.HttpUrl

import timber.log.Timber

class ConfigurationViewModel(
    private val appUserFlow: IAppUserFlow,
    private val authRepository: IAuthRepository,
    private val fileLoader: FileLoader,
) : ViewModel() {
    companion object {
        const val TAG = "ConfigurationViewModel"
    }

    private val _uiState: MutableStateFlow<ConfigurationUiState> = MutableStateFlow(ConfigurationUiState.Default)
    val uiState: StateFlow<ConfigurationUiState> = _uiState.asStateFlow()

    fun startConnectionToServer(
        address: String,
        port: String,
        deviceUniqueIdentifier: String
    ) {
        if (isValidHost(address)) {
            val connectionString = address.plus(":$port").addProtocolToIpAddress()

            // Settings are saved before the pairing request, so a failed request must undo them,
            // which the onFailure branch does with clearConnectionVariables.
            saveServerConnectionConfiguration(connectionString)

            viewModelScope.launch {
                authRepository
                    .retrievePairingCode(deviceUniqueIdentifier)
                    .onSuccess {
                        _uiState.value =
                            ConfigurationUiState.OnSuccess(
                                code = it.code,
                                timeLeft = it.timeLeft,
                            )

                        appUserFlow.movedTo(AppPages.Pairing)

                        // The client URLs change only after a pairing code arrives, so a failed
                        // attempt leaves them pointing at the previous server.
                        ServerInteractionProvider.changeServerUrl(connectionString)

                        fileLoader.changeServerUrl(connectionString)
                    }.onFailure {
                        _uiState.value =
                            ConfigurationUiState.OnError(
                                message = "The server connection could not be established. Please ensure that the correct IP address has been inputted and that the server is currently operational",
                            )

                        appUserFlow.clearConnectionVariables()

                        appUserFlow.restoreAppUserFlowPosition()
                    }
            }

            // Returning here keeps the invalid-host error below from replacing the state; the
            // coroutine sets the state later.
            return
        }

        _uiState.value =
            ConfigurationUiState.OnError(
                message = "The server connection could not be established. Please ensure that the correct IP address/host name has been inputted and that the server is operational.",
            )
    }

    private fun saveServerConnectionConfiguration(connectionString: String) {
        Timber.i("saveServerConnectionConfiguration() called with: url = $connectionString")
        appUserFlow.onFillUpConnectionProperties(connectionString)

        // ConnectionProperties is read only after onFillUpConnectionProperties has been called,
        // and each null property is stored as an empty string.
        appUserFlow.onConfigurationComplete(
            configs =
                ConnectionConfigs(
                    scheme = ConnectionProperties.scheme ?: "",
                    url = ConnectionProperties.url ?: "",
                    ip = ConnectionProperties.ip ?: "",
                    port = ConnectionProperties.port ?: "",
                ),
        )
    }

    // A host is valid when its URI authority can be used to build an HttpUrl.
    private fun isValidHost(host: String): Boolean {
        // Input ending in a colon, such as "host:", is rejected before any parsing.
        if (host.endsWith(":")) {
            return false
        }

        try {
            val uri = URI(host.addProtocolToIpAddress())

            // The built HttpUrl is discarded; only whether building it throws decides validity.
            HttpUrl
                .Builder()
                .scheme("http")
                .host(uri.authority)
                .build()
        } catch (e: IllegalArgumentException) {
            return false
        } catch (e: URISyntaxException) {
            return false
        } catch (e: Exception) {
            // Only unexpected exceptions are logged; the two expected parse failures above reject
            // the host silently.
            Timber.tag(TAG).e(e.stackTraceToString())

            return false
        }

        return true
    }
}
