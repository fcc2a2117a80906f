package com.dalbedex.android_tv.observers

import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ScreenFramesContainer

// Kritik Note: Snapshot işlemini tetiklemek için.
class SendSnapshotImmediatelyEvent(val screenFramesContainer: ScreenFramesContainer?) : BaseEvent()
