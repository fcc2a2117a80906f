/*
 * Input model that pairs a monitor's unique key with its X and Y bounds, both held as strings.
 */
package com.dalbedex.android_tv.client.models.monitorsModel

data class AddActualMonitorsInput(
    var monitorUniqueKey: String,

    var boundX: String,
    var boundY: String
)
