/*
 * Builds the gateway base URI from the stored scheme, ip and port preferences.
 */
package com.dalbedex.android_tv.client.helpers

import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager

object BaseGatewayUriBuilder {
    fun build(): String {
        val scheme: String = SharedPreferencesManager.getValue("scheme");
        val ip: String = SharedPreferencesManager.getValue("ip");
        val port: String = SharedPreferencesManager.getValue("port");

        return "$scheme://$ip:$port"
    }
}
