/*
 * Pairs a border size level with an optional color value.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

data class SplitBorderSettings(
    val sizeLevel: Int,
    val color: String?
)
