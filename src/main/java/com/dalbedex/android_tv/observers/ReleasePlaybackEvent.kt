/*
 * Defines a field-free BaseEvent, so observers can only match it by type.
 */
package com.dalbedex.android_tv.observers

class ReleasePlaybackEvent : BaseEvent()
