/*
 * Declares a member-free BaseEvent whose class alone distinguishes it from other events.
 */
package com.dalbedex.android_tv.observers

class UpdateTokenEvent : BaseEvent()
