/*
 * Holds a Process together with a sendToScreen flag that defaults to true.
 */
package com.dalbedex.android_tv.client.saLogic.infoClasses

class ExecProcess (
    var process: Process,
    var sendToScreen: Boolean = true
)
