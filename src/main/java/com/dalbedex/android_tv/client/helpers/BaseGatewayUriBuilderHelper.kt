package com.dalbedex.android_tv.client.helpers

import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.common.ConnectionProperties

object BaseGatewayUriBuilderHelper{
    fun build(): String {
        // Each part prefers the in-memory ConnectionProperties value and falls back to the saved
        // preference, so scheme, host and port can come from different sources.
        return  (ConnectionProperties.scheme
                ?: SharedPreferencesManager.getValue("scheme"))+
                "://" +
                (ConnectionProperties.ip
                ?: SharedPreferencesManager.getValue("ip"))+
                ":" +
                (ConnectionProperties.port
                ?: SharedPreferencesManager.getValue("port"))
    }
}
