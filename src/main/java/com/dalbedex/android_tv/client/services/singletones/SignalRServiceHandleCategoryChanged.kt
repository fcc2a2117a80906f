/*
 * Stores the category id, which may be null, in MachineManager, then clears the category-changed
 * flag after 500 ms.
 */
package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import kotlinx.coroutines.delay

internal suspend fun SignalRService.handleCategoryChangedWork(categoryId: Int?) {
    MachineManager.storeMachineCategoryId(categoryId)

    delay(500)
    resetCategoryChangedFlag()
}
