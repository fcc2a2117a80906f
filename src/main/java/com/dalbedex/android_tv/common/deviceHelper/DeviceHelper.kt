package com.dalbedex.android_tv.common.deviceHelper

import android.content.Context
import android.hardware.display.DisplayManager
import android.provider.Settings
import android.view.Display
import com.dalbedex.android_tv.App
import java.util.UUID

object DeviceHelper {

    fun getDeviceId(): String {
        return  Settings.Secure.getString(App.appContext!!.contentResolver,
            Settings.Secure.ANDROID_ID)
    }

    /**
     * Each call yields a new id because a random UUID is embedded.
     */
    fun getScreenUniqueId(): String {
        var name: String? = getTvMonitorName()
        if (name!!.isEmpty())
            name = null
        if ( name == null)
            name = "Default_Monitor"
        // Example result: MONITOR\TV\<uuid>\0001, with the final part always padded to four
        // digits.
        return ("MONITOR\\$name\\" + UUID.randomUUID().toString() + "\\" + 1.toString().padStart(4,'0'));
    }

    /**
     * Returns the name of the first presentation display, or "TV" when none is found.
     */
    fun getTvMonitorName(): String {
        var tvMonitorName:String = "TV"
        var mDisplayManager = App.appContext!!
            .getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

        mDisplayManager.displays.forEach{ display ->
            var flags = display.flags

            // Presentation displays are secondary screens meant for showing content, such as an
            // external TV.
            if (flags and Display.FLAG_PRESENTATION != 0){
                return display.name
            }
        }

        return tvMonitorName
    }
}
