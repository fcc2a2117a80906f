/*
 * Bundles a TokenEvent with a scheduleRemoved flag into one BaseEvent for observers.
 */
package com.dalbedex.android_tv.observers

import com.dalbedex.android_tv.client.enumerations.TokenEvent

class ScheduleEvent(val tokenEvent: TokenEvent, val scheduleRemoved: Boolean) : BaseEvent()
