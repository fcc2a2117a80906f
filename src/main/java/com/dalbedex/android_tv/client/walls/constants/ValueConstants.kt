/*
 * Holds one shared constant: a minimum length of 12 for MAC address values read from the system.
 */
package com.dalbedex.android_tv.client.walls.constants

object ValueConstants {
    const val MINIMAL_MAC_ADDRESS_LENGTH_FROM_SYSTEM = 12
}
