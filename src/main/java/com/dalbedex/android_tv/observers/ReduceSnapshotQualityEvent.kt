package com.dalbedex.android_tv.observers

// Kritik Note: Snapshot kalitesini azaltmak için kullanılan event.
class ReduceSnapshotQualityEvent : BaseEvent()
