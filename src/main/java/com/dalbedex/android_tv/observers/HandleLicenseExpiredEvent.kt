package com.dalbedex.android_tv.observers

// Kritik Note: Lisansın süresinin dolup dolmadığını taşıyan event.
class HandleLicenseExpiredEvent(val isExpired: Boolean) : BaseEvent()
