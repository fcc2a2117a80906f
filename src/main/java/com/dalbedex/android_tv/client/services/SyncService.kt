/*
 * A single shared object binding `JSONActions` to `MachineSynchPackage`, with `synch.json` as its
 * config filename.
 */
package com.dalbedex.android_tv.client.services

import com.dalbedex.android_tv.JSONActions
import com.dalbedex.android_tv.client.viewModels.machineViewModel.MachineSynchPackage

object SyncService : JSONActions<MachineSynchPackage>(MachineSynchPackage::class.java) {
    override fun getConfigFilename() = "synch.json"
}
