package com.dalbedex.android_tv.client.enumerations

import com.google.gson.annotations.SerializedName

/**
the serialized values must match the API. Don't change those.
*/
enum class Order(val value: Int) {
    /**
     * Gson writes and reads the quoted number, not the constant name.
     */
    @SerializedName("0") ASC(0),
    @SerializedName("1") DESC(1),
    @SerializedName("2") DATE(2)
}
