/*
 * Contract for the app's setup flow: page tracking, start-page restoration, storing and clearing
 * connection data, storing the pairing code, and checks for configuration, pairing and whether
 * content was playing.
 */
package com.dalbedex.android_tv.domain.repository

import com.dalbedex.android_tv.data.ConnectionConfigs

interface IAppUserFlow {

    var pagePosition: AppPages

    fun movedTo(page: AppPages)

    fun restoreAppUserFlowPosition(): AppPages

    fun retrieveConnectionURL(): String?

    fun onConfigurationComplete(configs: ConnectionConfigs)

    fun onFillUpConnectionProperties(url: String)

    fun clearConnectionVariables()

    fun onPlayerAction(action: String)

    fun onDevicePairingCode(pairedCode: String)

    fun isConfigurationComplete(): Boolean

    fun isDevicePaired(): Boolean

    fun isDemonstrationWasShow(): Boolean

}
