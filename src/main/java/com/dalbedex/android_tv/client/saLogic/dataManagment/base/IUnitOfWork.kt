/*
 * Groups the three repositories so that callers reach them through one object.
 */
package com.dalbedex.android_tv.client.saLogic.dataManagment.base

interface IUnitOfWork {
    val schedulesRepository: ISchedulesRepository

    val screensRepository: IScreensRepository

    val applicationsRepository: IApplicationsRepository
}
