package com.dalbedex.android_tv

import android.os.Build
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.host.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** J16: the server sends FetchMachineData and FetchLocalData with the context its answer belongs to. */
class DataRequestsTest : AppTest() {
    private fun body(path: String) = server.posts(USER).lastOrNull { it["Path"] == path }?.get("Body") as Map<*, *>?

    @Test
    fun machineAndLocalDataArePostedForTheirContext() {
        pairDevice()
        val address = SharedPreferencesManager.getValue("physicalAddress")
        server.send(USER, "FetchMachineData", """["ctx-machine"]""")
        server.send(USER, "FetchLocalData", """["ctx-local"]""")
        assertTrue(host.runUntil(10_000) {
            body("/api/Client/ClientService/GetMachineData/ctx-machine") != null &&
                body("/api/Monitor/Machine/PostLocalData/ctx-local") != null
        })

        val machine = body("/api/Client/ClientService/GetMachineData/ctx-machine")!!
        assertEquals(Build.MODEL, machine["HostName"])
        assertEquals(address, machine["PhysicalAddress"])
        assertEquals("Android ${Build.VERSION.RELEASE}", machine["OsName"])
        assertEquals(BuildConfig.VERSION_NAME, machine["BuildNumber"])
        assertTrue(machine["IpAddress"].toString().matches(Regex("""\d+\.\d+\.\d+\.\d+""")))
        assertTrue(machine["CpuUsage"].toString().toDouble() >= 0)
        assertTrue(machine["AvailableRaw"].toString().matches(Regex("""\d+MB""")))
        assertTrue(machine["DrivesAvailableFreeSpace"].toString().contains("MB"))

        val local = body("/api/Monitor/Machine/PostLocalData/ctx-local")!!
        assertEquals(address, local["physicalAddress"])
        assertTrue(local["lastUpdated"] != null)
    }
}
