package com.dalbedex.android_tv.client.saLogic

import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.walls.helpers.PhysicalAddressHelper
import com.dalbedex.android_tv.common.user.UserProperties

import org.slf4j.LoggerFactory

/// <summary>
/// Class for work with screen name and unique id.
/// </summary>
object IdentifyScreens {
    /**
     * The logger is named after this object's class.
     */
    private val log= LoggerFactory.getLogger(javaClass)
    /// <summary>
    /// Implement logic for generate unique id by screen name.
    /// </summary>
    // <param name="screenName">Screen name(Window name).</param>
    /// <returns>Unique id.</returns>
    fun getUniqueIdByScreenName(screenName: String): String {
        val authenticationResult = UserProperties.authenticationResult;
        // A non-null authentication result takes precedence; the stored "isSuccess" flag is read
        // only when none exists, and any value other than "true" counts as false.
        val isRemoteSession: Boolean = if (authenticationResult != null) authenticationResult!!.success else SharedPreferencesManager.getValue("isSuccess").toBoolean()

        var returnString = "";
        if (isRemoteSession) {
            val mac = PhysicalAddressHelper.localPhysicalAddress;
            val user = UserProperties.userName;
            returnString = screenName + "\\{" + mac + "}\\" + user;
        } else {
            // Title part of the screen name: everything before the first space or NUL
            var index = screenName.length
            // Without a space or NUL, index stays at the full length, so the title is the whole
            // name.
            for (k in 0 until screenName.length) {
                if (screenName[k] == ' ' || screenName[k] == '\u0000') {
                    index = k
                    break
                }
            }
            val title = screenName.substring(0, index)
            val returnStr = StringBuilder()
            returnString = returnStr.toString()

            if (returnString.length == 0) {
                log.error("Cannot find ID for $screenName in getUniqueIdByScreenName($screenName)", "");
            } else {
                log.info("getUniqueIdByScreenName($screenName) : $returnString");
            }
        }

        return returnString;
    }

    /// <summary>
    /// Implement logic for generate screen name by unique id.
    /// </summary>
    // <param name="uniqueId">Unique id.</param>
    /// <returns>Screen name.</returns>
    fun getScreenNameByUniqueId(uniqueId: String): String {
        val returnStr = StringBuilder()
        val returnString = returnStr.toString()

        if (returnString == "") {
            log.error("Cannot find ScreenName for $uniqueId in getScreenNameByUniqueId($uniqueId)");
        } else {
            log.info("getScreenNameByUniqueId($uniqueId) : $returnString");
        }

        return returnString;
    }
}
