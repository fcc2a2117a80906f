/*
 * Gives each rotation mode its angle in degrees, stepping by 90 from Landscape at 0 to
 * PortraitFlipped at 270.
 */
@file:JvmName("ScreenRotationModeKt")

package com.dalbedex.android_tv.client.enumerations

fun ScreenRotationMode.getCurrentRotationAngle(): Float =
    when (this) {
        ScreenRotationMode.Landscape -> 0f
        ScreenRotationMode.Portrait -> 90f
        ScreenRotationMode.LandscapeFlipped -> 180f
        ScreenRotationMode.PortraitFlipped -> 270f
    }
