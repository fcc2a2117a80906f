/*
 * Suspends while collecting connectivity statuses, sending Available to onNetworkAvailable and
 * both Lost and Unavailable to onNetworkLost.
 */
package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.services.ConnectivityObserver
import timber.log.Timber

internal suspend fun SignalRService.observeNetworkConnectivityWork(observer: ConnectivityObserver) {
    observer.observe().collect { status ->
        Timber.tag("SignalRService").i("ConnectivityObserver -> $status")
        when (status) {
            ConnectivityObserver.Status.Available -> onNetworkAvailable()
            ConnectivityObserver.Status.Lost,
            ConnectivityObserver.Status.Unavailable -> onNetworkLost()
            // Losing triggers nothing; only a later Lost or Unavailable calls onNetworkLost.
            ConnectivityObserver.Status.Losing -> Unit
        }
    }
}
