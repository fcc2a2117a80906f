/*
 * Keeps process-wide remote-control state in a singleton. connectToRemoteDesktop records the
 * connection flag and the size of the viewing area under a lock. setClickEvent later scales a
 * touch position from that area to the real resolution of the device display, then dispatches by
 * click type. Scroll requests go straight to their sender helpers, and each sender starts a new
 * Thread per request. Because setClickEvent divides by the stored area sizes,
 * connectToRemoteDesktop must run first with nonzero sizes.
 */
package com.dalbedex.android_tv.client.services.remoteControl

import android.graphics.Point
import android.hardware.display.DisplayManager

import androidx.core.content.ContextCompat

import com.dalbedex.android_tv.client.saLogic.infoClasses.Rectangle
import com.dalbedex.android_tv.client.saLogic.screenManager.ScreenManager
import com.dalbedex.android_tv.presentation.MawiOriginApp

import microsoft.aspnet.signalr.client.hubs.HubProxy

object RemoteControlService {
    private val inputSimulator = Any()
    private val lockObjectConnection = Any()
    /**
     * Reading proxy before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var proxy: HubProxy
    private var isConnect = false
    private var showAreaHeight = 0
    private var showAreaWidth = 0
    private var isHoldStatus = false

    private var boundX = 0
    private var boundY = 0

    enum class ClickType
    {
        CLICK, DOUBLE_CLICK, RIGHT_CLICK
    }

    enum class ShortcutKey
    {
        NONE, SHIFT, CTRL, ALT, CTRL_SHIFT, ALT_SHIFT
    }

    fun setClickEvent(clickType: ClickType, xPos: Int, yPos: Int){
        val context = MawiOriginApp.appContext
        val displayService =
            ContextCompat.getSystemService(context, DisplayManager::class.java) as DisplayManager
        // Display 0 is the default display. If it is absent, boundsScreen stays 0 x 0 and both
        // converted coordinates become 0.
        val display = displayService.getDisplay(0)
        var boundsScreen = Point()
        display?.getRealSize(boundsScreen)
        val currentBounds = Rectangle(boundsScreen.x, boundsScreen.y)

        // Rechnet die Position aus dem Anzeigebereich auf die Bildschirmauflösung um
        val xConverted = (currentBounds.width * xPos / showAreaWidth).toDouble()
        // Int arithmetic multiplies before dividing and truncates only once. For example, a
        // 1920-pixel display, a 960-wide area and xPos 100 give 1920*100/960 = 200. The result
        // becomes a Double only after truncation. A zero area size throws ArithmeticException.
        val yConverted = (currentBounds.height * yPos / showAreaHeight).toDouble()

        when (clickType) {
            ClickType.CLICK -> sendMouseClick()
            ClickType.DOUBLE_CLICK -> sendMouseDoubleClick(xConverted.toInt(), yConverted.toInt())
            ClickType.RIGHT_CLICK -> sendMouseRightClick()
        }
    }

    fun setScrollEvent(scrollAmount: Int){
        sendMouseWheelScroll(scrollAmount)
    }

    fun setScrollEventHorizontal(scrollAmount: Int){
        sendMouseWheelScrollHorizontal(scrollAmount)
    }

    private fun sendMouseClick(){
        Thread {

        }.start()
    }

    private fun sendMouseRightClick(){
        Thread {

        }.start()
    }

    private fun sendMouseDoubleClick(xPos: Int, yPos: Int){
        Thread {

        }.start()
    }

    private fun sendMouseWheelScroll(scrollAmount: Int){
        Thread {

        }.start()
    }

    private fun sendMouseWheelScrollHorizontal(scrollAmount: Int){
        Thread {

        }.start()
    }

    fun connectToRemoteDesktop(monitorHandler: String, showAreaHeight: Int, showAreaWidth: Int, isConnect: Boolean){
        // The lock updates the flag and both sizes together when several connect calls run at
        // once.
        synchronized(lockObjectConnection) {
            this.isConnect = isConnect
            this.showAreaHeight = showAreaHeight
            this.showAreaWidth = showAreaWidth
            // The screen lookup happens only when connecting. A null screenInfoList makes the safe
            // call return null instead of throwing.
            if (isConnect) {
                try {
                    val screen = ScreenManager.screenInfoList?.find {
                        it.screenID == monitorHandler
                    }
                } catch (_: Exception) {

                }
            }
        }
    }
}
