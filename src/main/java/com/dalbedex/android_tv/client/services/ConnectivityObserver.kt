/*
 * Exposes network connectivity changes as a Flow of four status values.
 */
package com.dalbedex.android_tv.client.services

import kotlinx.coroutines.flow.Flow

interface ConnectivityObserver {
    fun observe(): Flow<Status>
    enum class Status {
        Available,
        Unavailable,
        Losing,
        Lost
    }
}
