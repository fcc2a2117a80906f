/*
 * Holds a nullable address and a timestamp that starts at LocalDateTime.MIN.
 */
package com.dalbedex.android_tv.realTimeInteraction.localDataModels

import java.time.LocalDateTime

class LocalData {
    var physicalAddress: String? = null
    var lastUpdated: LocalDateTime = LocalDateTime.MIN
}
