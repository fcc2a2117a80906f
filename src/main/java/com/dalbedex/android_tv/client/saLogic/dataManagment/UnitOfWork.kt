/*
 * Hands out one repository of each kind, building each one the first time its property is read and
 * storing it in a nullable backing field. Later reads return the stored instance instead of
 * building a new one.
 */
package com.dalbedex.android_tv.client.saLogic.dataManagment

import com.dalbedex.android_tv.client.saLogic.dataManagment.base.IApplicationsRepository
import com.dalbedex.android_tv.client.saLogic.dataManagment.base.ISchedulesRepository
import com.dalbedex.android_tv.client.saLogic.dataManagment.base.IScreensRepository
import com.dalbedex.android_tv.client.saLogic.dataManagment.base.IUnitOfWork
import com.dalbedex.android_tv.client.saLogic.dataManagment.resitories.ApplicationsRepository
import com.dalbedex.android_tv.client.saLogic.dataManagment.resitories.SchedulesRepository
import com.dalbedex.android_tv.client.saLogic.dataManagment.resitories.ScreensRepository

class UnitOfWork :
    IUnitOfWork {
    /**
     * Each field stays null until its matching property is read for the first time.
     */
    private var _schedulesRepository: ISchedulesRepository? = null
    private var _screensRepository: IScreensRepository? = null
    private var _applicationRepository: IApplicationsRepository? = null

    /**
     * Example: the first read finds null, builds a SchedulesRepository and stores it through also;
     * the second read skips the elvis branch and returns that same object.
     */
    override val schedulesRepository: ISchedulesRepository
        get() = _schedulesRepository ?: SchedulesRepository().also { _schedulesRepository = it }

    override val screensRepository: IScreensRepository
        get() = _screensRepository ?: ScreensRepository().also { _screensRepository = it }

    override val applicationsRepository: IApplicationsRepository
        get() = _applicationRepository ?: ApplicationsRepository().also { _applicationRepository = it }
}
