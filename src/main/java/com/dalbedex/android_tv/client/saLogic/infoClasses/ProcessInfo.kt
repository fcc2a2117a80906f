/*
 * Mutable description of a process and the screen it sits on; fields default to empty strings, 0
 * and null.
 */
package com.dalbedex.android_tv.client.saLogic.infoClasses

class ProcessInfo {
    var PName = ""
    var FullPath = ""
    var ScreenName = ""
    var PID = 0
    var PTitle = ""
    var ScreenID = ""
    var ScreenIndexInAllScreens: Int? = null
    var WindowHandle: Long? = null

    constructor()

    constructor(
        id: Int,
        name: String,
        title: String,
        path: String,
        screenName: String,
        screenID: String,
        index: Int?,
        windowHandle: Long? = null
    ) {
        // Fields are copied only for a positive id; for example, id 0 or -1 leaves every field at
        // its default, such as PID 0 and empty PName.
        if(id > 0) {
            PID = id
            PName = name
            PTitle = title
            FullPath = path
            ScreenName = screenName
            ScreenID = screenID
            ScreenIndexInAllScreens = index
            WindowHandle = windowHandle
        }
    }
}
