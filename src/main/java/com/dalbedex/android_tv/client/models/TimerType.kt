/*
 * Timer modes that Gson maps to and from the JSON names 0, 1 and 2.
 */
package com.dalbedex.android_tv.client.models

import com.google.gson.annotations.SerializedName

enum class TimerType (val value: Int) {
    @SerializedName("0")
    None(0),

    @SerializedName("1")
    Clock(1),

    @SerializedName("2")
    Countdown(2)
}
