/*
 * Implements ISnapshotRepository, holding a SnapshotService that is passed in through the
 * constructor.
 */
package com.dalbedex.android_tv.domain.repository

import com.dalbedex.android_tv.domain.network.SnapshotService

class SnapshotRepository constructor(private val service: SnapshotService): ISnapshotRepository{

    override suspend fun sentAppScreenShootReport(){
    }
}
