/*
 * Timer commands that Gson serializes as numeric strings, so Restart becomes "3".
 */
package com.dalbedex.android_tv.client.enumerations

import com.google.gson.annotations.SerializedName

enum class TimerAction(value: Int) {
    @SerializedName("1") Start(1),
    @SerializedName("2") Pause(2),
    @SerializedName("3") Restart(3)
}
