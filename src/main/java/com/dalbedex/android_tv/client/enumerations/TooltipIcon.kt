/*
 * Icon kinds for tooltips, running from None through Info and Warning to Error.
 */
package com.dalbedex.android_tv.client.enumerations

enum class TooltipIcon {
    None,
    Info,
    Warning,
    Error
}
