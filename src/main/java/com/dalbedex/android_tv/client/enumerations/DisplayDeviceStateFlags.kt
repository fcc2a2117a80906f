/*
 * Display device state flags; each constant holds a single bit, so several states can be combined
 * in one integer.
 */
package com.dalbedex.android_tv.client.enumerations

enum class DisplayDeviceStateFlags(val value: Int)
{
    AttachedToDesktop(0x00000001),
    MultiDriver(0x00000002),
    PrimaryDevice(0x00000004),
    MirroringDriver(0x00000008),
    VGACompatible(0x00000010),
    Removable(0x00000020),
    ModesPruned(0x8000000),
    Remote(0x4000000),
    Disconnect(0x2000000);
}
