package com.dalbedex.android_tv.client.saLogic.dataManagment.base

/**
 * Single entry point for getting the three repositories.
 */
interface IUnitOfWork {
    fun getSchedulesRepository(): ISchedulesRepository

    fun getScreensRepository(): IScreensRepository

    fun getApplicationsRepository(): IApplicationsRepository
}
