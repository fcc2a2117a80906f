/*
 * Passes a token to SignalRService.notifyWebClient for deviceKey, adding the "Bearer " prefix
 * first.
 */
package com.dalbedex.android_tv.client.services.singletones

suspend fun notifyWebClientWithBearer(signalRService: SignalRService, deviceKey: String, bearerToken: String) {
    signalRService.notifyWebClient(deviceKey, "Bearer $bearerToken")
}
