package com.dalbedex.android_tv.client.commandPackageEntities

import com.dalbedex.android_tv.realTimeInteraction.ICommandPackage

abstract class AbstractCommandPackage:ICommandPackage {
    lateinit var ScreenId:String
}
