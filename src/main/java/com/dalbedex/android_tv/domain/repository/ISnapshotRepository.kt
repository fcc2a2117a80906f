/*
 * Declares one suspend operation for sending a report of the app screen.
 */
package com.dalbedex.android_tv.domain.repository

interface ISnapshotRepository {

    suspend fun sentAppScreenShootReport()

}
