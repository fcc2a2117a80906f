package com.dalbedex.android_tv.observers

// Kritik Note: Playlist verisi güncellendiğinde dinamik güncelleme yaptırmak için.
class UpdatePlaylistDataDynamicEvent : BaseEvent()
