package com.dalbedex.android_tv.client.walls.helpers

import android.provider.Settings
import com.dalbedex.android_tv.client.walls.constants.ValueConstants
import com.dalbedex.android_tv.presentation.MawiOriginApp
import timber.log.Timber
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * The device's identity on the network: its physical (MAC) address, the ANDROID_ID that stands
 * in when no MAC address can be read, and its internal IPv4 address.
 */
object PhysicalAddressHelper {
    private const val TAG = "PhysicalAddressHelper"

    /** The placeholder Android hands to apps instead of the real MAC address. */
    private const val HIDDEN_MAC_ADDRESS = "020000000000"

    /**
     * The MAC address as 12 upper-case hex digits without separators (wired interfaces first),
     * or null when none can be read.
     */
    @get:JvmName("localPhysicalAddressValue")
    val localPhysicalAddress: String?
        get() = runCatching {
            // A null interface list counts as empty. Interfaces named eth* sort first; sortedBy is
            // stable, so the others keep the system's order.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { !it.isLoopback && !it.isVirtual }
                .sortedBy { if (it.name.startsWith("eth")) 0 else 1 }
                .mapNotNull { networkInterface ->
                    networkInterface.hardwareAddress?.joinToString("") { "%02X".format(it) }
                }
                .firstOrNull {
                    // Too-short values, the placeholder and all-zero addresses are rejected, so
                    // callers fall back to ANDROID_ID rather than use a fake MAC address.
                    it.length >= ValueConstants.MINIMAL_MAC_ADDRESS_LENGTH_FROM_SYSTEM &&
                        it != HIDDEN_MAC_ADDRESS && it.any { digit -> digit != '0' }
                }
        }.onFailure { Timber.tag(TAG).w(it, "Reading the MAC address failed") }.getOrNull()

    fun getLocalPhysicalAddress(): String? = localPhysicalAddress

    fun getAndroidID(): String =
        Settings.Secure.getString(MawiOriginApp.appContext.contentResolver, Settings.Secure.ANDROID_ID)

    /** The first site-local IPv4 address of an interface that is up, or null. */
    @get:JvmName("internalIpAddressValue")
    val internalIpAddress: String?
        get() = runCatching {
            // Site-local addresses (10/8, 172.16/12, 192.168/16) sort first. Another IPv4 address
            // is returned only when no site-local one exists.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .sortedBy { if (it.isSiteLocalAddress) 0 else 1 }
                .firstOrNull()?.hostAddress
        }.onFailure { Timber.tag(TAG).w(it, "Reading the IP address failed") }.getOrNull()

    fun getInternalIpAddress(): String? = internalIpAddress
}
