package com.dalbedex.android_tv.client.saLogic.infoClasses

import android.graphics.Point
import android.graphics.Rect

import com.dalbedex.android_tv.client.enumerations.StartOptions
import com.dalbedex.android_tv.client.models.Playlist

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ScreenInfo {
    // Runtime state, kept out of the JSON that BaseRepository writes (as is splashThread below).
    @Transient private val log: Logger = LoggerFactory.getLogger(this::class.java)

    var screenID: String? = null
    var duplicatedScreenDeviceId: String? = null
    var name: String? = null
    var resolution = 0
    var isPrimaryScreen = false
    var windowsName: String? = null
    var screenBounds // Pixel size of the screen
            : Rect? = null
    var screenWorkingArea // Working area of the screen in pixels
            : Rect? = null
    var windowsScreenIndex = 0
    var backgroundImage // Location of the image that is showed on the background layout
            : String? = null
    var percentSizeContainerLayout = 0
    // The setter copies the coordinates into the existing point instead of replacing it
    var containerLocation = Point()
        set(value) {
            field.x = value.x
            field.y = value.y
        }
    var displayBackgroundImage = false
    var scalingFactor = 0f
    var scaledBounds: Rect? = null
    var windowsScreenOneIndex = 0    // One based screen numbering
    var assignedPlaylist: Playlist? = null
    var isPending = false
    var screenUniqueID // this id must be permanent & unique for screen. UUID for example.
            : String? = null

    var timePeriod: Int = 0
    var automaticMode: Boolean = false

    var startOptions: StartOptions? = null

    constructor()

    constructor(screenName: String, bitsPerPixel: Int, isPrimary: Boolean, bounds: Rect, workingArea: Rect, windowsScreenIndex: Int) {
        screenID = null
        name = null
        resolution = bitsPerPixel
        isPrimaryScreen = isPrimary
        var i = 0
        // Keeps only the leading part of the screen name, stopping at the first space or NUL
        // character; a name starting with either gives an empty windowsName.
        while (i < screenName.length && screenName[i] != ' ' && screenName[i] != 0.toChar()) i++
        val allScreensDeviceName = screenName.substring(0, i)
        log.info("System name of screen: $allScreensDeviceName")

        this.windowsName = allScreensDeviceName
        this.screenBounds = bounds
        this.screenWorkingArea = workingArea
        this.windowsScreenIndex = windowsScreenIndex
        this.backgroundImage = null
        // The sentinel marks that no container size has been set; code reading this field should
        // compare against it instead of treating the value as a real percentage.
        this.percentSizeContainerLayout = NO_CONTAINER_LAYOUT_SIZE
        // Goes through the copying setter, so both coordinates become the sentinel while the same
        // Point instance is kept.
        this.containerLocation = Point(NO_CONTAINER_LAYOUT_SIZE, NO_CONTAINER_LAYOUT_SIZE)
        this.displayBackgroundImage = false
        // Always one more than windowsScreenIndex, so index 0 becomes screen 1.
        this.windowsScreenOneIndex = windowsScreenIndex + 1
        this.timePeriod = 0
        // The full constructor turns automatic mode on, while the no-argument constructor leaves
        // it false.
        this.automaticMode = true
        this.startOptions = StartOptions.Default
        this.scalingFactor = 0f
        this.scaledBounds = Rect()
    }

    /**
     * Returns the one-based screen number, not screenUniqueID.
     */
    fun getIndexByUID(): Int {
        return this.windowsScreenOneIndex
    }

    @Transient var splashThread: Thread? = null
    var splashIsOpen = false

    companion object {
        /**
         * Sentinel for an unset container size or location, chosen far outside any real pixel or
         * percent value.
         */
        const val NO_CONTAINER_LAYOUT_SIZE: Int = -999999
    }
}
