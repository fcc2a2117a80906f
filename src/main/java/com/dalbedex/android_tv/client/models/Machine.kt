/*
 * Mutable record of a client machine's addresses, user, monitors and settings; by default it is
 * marked Android and shows the primary screen.
 */
package com.dalbedex.android_tv.client.models

class Machine {
    var IpAddress: String? = null
    var PhysicalAddress: String? = null
    var UserId: String? = null

    var Monitors: List<Monitor>? = null
    var Title: String? = null
    var HostName: String? = null
    var IsAndroid = true
    var Version: String? = null
    var SnapshotInterval = 0
    var ShowPrimaryScreen = true
}
