package com.dalbedex.android_tv.observers

// Kritik Note: Snapshot işlemini tetiklemek için.
class SnapshotEvent : BaseEvent()
