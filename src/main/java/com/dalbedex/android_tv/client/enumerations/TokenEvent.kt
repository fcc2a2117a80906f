/*
 * Marks whether a token event starts or stops.
 */
package com.dalbedex.android_tv.client.enumerations

enum class TokenEvent {
    Start,
    Stop
}
