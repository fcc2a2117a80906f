/*
 * Names the two ways a split item divides the screen into lanes.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

enum class SplitLayout {
    LEFT_RIGHT,
    TOP_BOTTOM
}
