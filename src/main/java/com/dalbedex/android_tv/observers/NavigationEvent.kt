package com.dalbedex.android_tv.observers

import com.dalbedex.android_tv.domain.repository.AppPages

// Kritik Note: Sayfa geçişi için temel event.
open class NavigationEvent(val page: AppPages) : BaseEvent()
