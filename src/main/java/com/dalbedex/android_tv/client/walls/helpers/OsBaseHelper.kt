/*
 * Answers whether an "OSBase" application is installed and running. isOSBaseRunning first asks
 * checkIsAppInstalled, which counts the app as installed only when getAppVersionRegistryValue
 * returns a non-empty version string.
 */
package com.dalbedex.android_tv.client.walls.helpers

object OsBaseHelper{

    fun getAppVersionRegistryValue(): String {
        val appVersion: String = ""
        // is64bit is computed from the "os.arch" property, which contains "64" on 64-bit runtimes.
        val is64bit = (System.getProperty("os.arch").contains("64"))
        return appVersion
    }

    val isOSBaseRunning: Boolean
        get() {
            if (!checkIsAppInstalled()) {
                return false
            }
            return false
        }

    fun checkIsAppInstalled(): Boolean {
        val appVersion = getAppVersionRegistryValue()
        return appVersion.isNotEmpty()
    }
}
