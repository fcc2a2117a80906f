/*
 * Handles the configuration screen's connect action: it builds a URL from the address and port,
 * stores it in the user-flow connection settings, and then asks the auth repository for a pairing
 * code on an IO coroutine. On success, the view gets the code and the time left, the flow moves to
 * the pairing page and the server-interaction URL is switched. On failure, the view shows an error
 * and the flow's connection state is cleared and restored.
 */
package com.dalbedex.android_tv.presentation.pages.configuration

import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.common.ConnectionProperties
import com.dalbedex.android_tv.data.ConnectionConfigs
import com.dalbedex.android_tv.data.api.models.AssignCodeResponseModel
import com.dalbedex.android_tv.domain.repository.AppPages
import com.dalbedex.android_tv.domain.repository.IAppUserFlow
import com.dalbedex.android_tv.domain.repository.IAuthRepository
import com.dalbedex.android_tv.utils.extentions.addProtocolToIpAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class ConfigurationPresenter(
    private val appUserFlow: IAppUserFlow,
    private val authRepository: IAuthRepository
) : ConfigurationContract.Presenter {

    override var view: ConfigurationContract.View? = null

    override fun bind(view: ConfigurationContract.View) {
        super<ConfigurationContract.Presenter>.bind(view)
    }

    override fun unBind() {
        super<ConfigurationContract.Presenter>.unBind()
    }

    override suspend fun start() {

    }

    override fun startConnectionToServer(address: String, port: String) {
        val url = "$address:$port".addProtocolToIpAddress()
        saveServerConnectionConfiguration(url = url)

        CoroutineScope(Dispatchers.IO).launch {
            // If no view is bound when the coroutine runs, no pairing code is requested at all.
            view?.run {
                val result = authRepository.retrievePairingCode(deviceUniqueIdentifier())

                if (result.isSuccess) {
                    val response = result.getOrNull() as AssignCodeResponseModel
                    view?.serverFounded(response.code, response.timeLeft)

                    appUserFlow.movedTo(AppPages.Pairing)

                    ServerInteractionProvider.changeServerUrl(url)
                }

                result.exceptionOrNull()?.let {
                    view?.handleError("The server connection could not be established. Please ensure that the correct IP address has been inputted and that the server is currently operational")
                    appUserFlow.clearConnectionVariables()
                    appUserFlow.restoreAppUserFlowPosition()
                }

            }

        }
    }

    private fun saveServerConnectionConfiguration(url: String) {
        Timber.i("saveServerConnectionConfiguration() called with: url = $url")
        appUserFlow.onFillUpConnectionProperties(url = url)
        // Null ConnectionProperties fields are passed as empty strings, so ConnectionConfigs
        // always receives non-null values.
        appUserFlow.onConfigurationComplete(
            ConnectionConfigs(
                scheme = ConnectionProperties.scheme ?: "",
                url = ConnectionProperties.url ?: "",
                ip = ConnectionProperties.ip ?: "",
                port = ConnectionProperties.port ?: ""
            )
        )


    }


}
