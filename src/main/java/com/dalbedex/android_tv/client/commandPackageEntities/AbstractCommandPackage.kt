/*
 * Base for ICommandPackage implementations, holding the target screen id that Gson fills from the
 * ScreenId key.
 */
package com.dalbedex.android_tv.client.commandPackageEntities

import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.realTimeInteraction.ICommandPackage

abstract class AbstractCommandPackage:ICommandPackage {
    @SerializedName("ScreenId") lateinit var screenId:String
}
