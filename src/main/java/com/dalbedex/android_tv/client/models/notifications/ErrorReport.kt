/*
 * Mutable report of an error: its type, an optional exception, and optional monitor, machine and
 * message details.
 */
package com.dalbedex.android_tv.client.models.notifications

import com.dalbedex.android_tv.client.enumerations.ErrorType

class ErrorReport {
    /**
     * Reading ErrorType before it is assigned throws UninitializedPropertyAccessException, so set
     * it when the report is built.
     */
    lateinit var ErrorType: ErrorType

    var PhysicalAddress: String? = null

    var Exception: Exception? = null

    // Public properties
    var MonitorHandler: String? = null
        get() = field

    var MonitorTitle: String? = null
        get() = field

    var MachineTitle: String? = null
        get() = field

    var Message: String? = null
        get() = field
}
