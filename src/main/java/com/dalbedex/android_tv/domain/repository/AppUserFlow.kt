/*
 * Tracks where the user is in the app's setup flow and keeps connection and pairing data in
 * SharedPreferences. restoreAppUserFlowPosition first clears playback state held by
 * SharedPreferencesManager, then picks the start page from what is stored. Connection data lives
 * in two places: the preference keys written by onConfigurationComplete, and the in-memory
 * ConnectionProperties and GlobalProperties filled by onFillUpConnectionProperties.
 * clearConnectionVariables resets both places together.
 */
package com.dalbedex.android_tv.domain.repository

import android.content.SharedPreferences

import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.common.ConnectionProperties
import com.dalbedex.android_tv.common.GlobalProperties
import com.dalbedex.android_tv.data.ConnectionConfigs
import com.dalbedex.android_tv.utils.extentions.extractHost
import com.dalbedex.android_tv.utils.extentions.extractPort
import com.dalbedex.android_tv.utils.extentions.extractScheme

class AppUserFlow(private val prefs: SharedPreferences) : IAppUserFlow {

    companion object {
        /**
         * Preference key names; "url" is the same key that AuthenticationProvider reads for its
         * connection URL.
         */
        private  var BASE_URL_KEY = "url"
        private  var SCHEME_KEY = "scheme"
        private  var IP_KEY = "ip"
        private  var PORT_KEY = "port"
        private  var PAIRING_CODE_KEY = "pairing_code"
        private  var USER_NAME_KEY = "userName"
        private  var DEVICE_LOCATION_NAME_KEY = "locationName"
        private  var PRIVATE_CODE_KEY = "privateKey"
    }

    /**
     * Held in memory only and changed through movedTo; restoreAppUserFlowPosition returns a page
     * but does not write it here.
     */
    override var pagePosition = AppPages.Unknown

    override fun movedTo(page: AppPages) {
        pagePosition = page
    }

    override fun restoreAppUserFlowPosition(): AppPages{

        // Stored playlist, playback and server-url entries are removed before the page is chosen,
        // so no earlier session's values survive past this call.
        SharedPreferencesManager.removePlaylistItems()
        SharedPreferencesManager.removePlaylistSize()
        SharedPreferencesManager.removeInterval()
        SharedPreferencesManager.removeCurrentItemIndex()
        SharedPreferencesManager.removeOldPlaylistTitle()
        SharedPreferencesManager.removeScreen()
        SharedPreferencesManager.removeForceDelayedStart()
        SharedPreferencesManager.removeCSCP()
        SharedPreferencesManager.removePlaylistTitle()
        SharedPreferencesManager.removeIsEndedPlay()
        SharedPreferencesManager.removeInitialDuration()
        SharedPreferencesManager.removeIsFirstLaunchApp()
        SharedPreferencesManager.removeServerUrl()
        SharedPreferencesManager.removeWatchdogFlag()

        // The checks run in order, and the first match wins. For example, a stored URL with no
        // stored user name gives Pairing, whatever the screen status is.
        return  when {

            !isConfigurationComplete() -> AppPages.Configuration
            !isDevicePaired() -> AppPages.Pairing
            isDemonstrationWasShow() -> AppPages.Demonstration
            else -> AppPages.Waiting
        }
    }

    override fun retrieveConnectionURL(): String?{
        return prefs.getString(BASE_URL_KEY, null)
    }

    override fun onConfigurationComplete(configs: ConnectionConfigs){
        prefs.edit()
            .putString(BASE_URL_KEY, configs.url)
            .putString(SCHEME_KEY, configs.scheme)
            .putString(IP_KEY, configs.ip)
            .putString(PORT_KEY, configs.port)
            .apply()
    }

    /**
     * Scheme, host and port are derived from the URL with the extract extensions; nothing is
     * written to prefs here.
     */
    override fun onFillUpConnectionProperties(url: String){
        GlobalProperties.serverUrl = url
        ConnectionProperties.url = url
        ConnectionProperties.scheme = url.extractScheme()
        ConnectionProperties.ip = url.extractHost()
        ConnectionProperties.port = url.extractPort()
    }

    override fun isConfigurationComplete(): Boolean{
        // An empty stored URL counts as not configured, the same as a missing key.
        return prefs.getString(BASE_URL_KEY, null).isNullOrEmpty() == false
    }

    override fun isDevicePaired(): Boolean{
        // A non-empty user name is taken as pairing done; this class never writes USER_NAME_KEY
        // itself.
        return prefs.getString(USER_NAME_KEY, null).isNullOrEmpty() == false
    }

    override fun onDevicePairingCode(pairedCode: String){

        prefs.edit()
            .putString(PAIRING_CODE_KEY, pairedCode)
            .apply()
    }

    override fun clearConnectionVariables(){
        // The stored keys are removed first, then the in-memory copies are set to null, so neither
        // source still points at a server.
        prefs.edit().remove(BASE_URL_KEY).apply()
        prefs.edit().remove(SCHEME_KEY).apply()
        prefs.edit().remove(IP_KEY).apply()
        prefs.edit().remove(PORT_KEY).apply()

        GlobalProperties.serverUrl = null
        ConnectionProperties.url = null
        ConnectionProperties.scheme = null
        ConnectionProperties.ip = null
        ConnectionProperties.port = null
    }

    override fun onPlayerAction(action: String){
        TODO("Not yet implemented")
    }

    override fun isDemonstrationWasShow(): Boolean{

        SharedPreferencesManager.updatePlayingStatusIfPlayingAndRemove()

        // Playing counts as shown. Uploading counts only when the previous status was Playing, so
        // an upload that interrupts playback still leads back to Demonstration.
        return when (SharedPreferencesManager.getScreenContentStatus()){

            ScreenContentStatus.Playing -> true
             ScreenContentStatus.Uploading -> SharedPreferencesManager.getPreviousScreenContentStatus() == ScreenContentStatus.Playing
            else -> false
        }
    }

}
