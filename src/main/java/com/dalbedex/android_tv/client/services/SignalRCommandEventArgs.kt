/*
 * Holds a titled message, a delay and a tooltip icon that defaults to Info.
 */
package com.dalbedex.android_tv.client.services

import com.dalbedex.android_tv.client.enumerations.TooltipIcon

data class SignalRCommandEventArgs( var title:String, var message:String, var delay:Int, var toolTipIcon: TooltipIcon = TooltipIcon.Info)
