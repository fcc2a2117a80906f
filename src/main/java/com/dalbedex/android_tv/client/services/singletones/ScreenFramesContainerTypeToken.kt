package com.dalbedex.android_tv.client.services.singletones

import com.google.gson.reflect.TypeToken
import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ScreenFramesContainer

// Class to help Gson parse ScreenFramesContainer
class ScreenFramesContainerTypeToken : TypeToken<ScreenFramesContainer>()
