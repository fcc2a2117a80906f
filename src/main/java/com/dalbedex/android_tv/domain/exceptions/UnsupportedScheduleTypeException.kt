/*
 * Exception whose message names the unsupported ScheduleType.
 */
package com.dalbedex.android_tv.domain.exceptions

import com.dalbedex.android_tv.client.enumerations.ScheduleType

class UnsupportedScheduleTypeException : Exception {
    constructor(type: ScheduleType) : super("Unsupported schedule type received: value = $type"){
    }

    /**
     * initCause succeeds here because the delegated constructor sets no cause.
     */
    constructor(type: ScheduleType, inner: Exception) : this(type){
        initCause(inner)
    }
}
