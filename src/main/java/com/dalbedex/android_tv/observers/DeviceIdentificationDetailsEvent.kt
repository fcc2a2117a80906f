package com.dalbedex.android_tv.observers

import com.dalbedex.android_tv.domain.repository.AppPages

// Kritik Note: Device identification alanının visibility ve page geçişi için.
class DeviceIdentificationDetailsEvent(val isVisible: Boolean, page: AppPages) : NavigationEvent(page)
