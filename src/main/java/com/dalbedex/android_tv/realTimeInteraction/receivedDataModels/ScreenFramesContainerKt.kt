/*
 * Builds a readable log text for a ScreenFramesContainer that shows only the first screen's text.
 * An exception while formatting that screen becomes an error message instead.
 */
package com.dalbedex.android_tv.realTimeInteraction.receivedDataModels

fun ScreenFramesContainer.toLogPrint(): String {
    val formattedScreen = try {
        screens?.firstOrNull()?.toPrintLog()
    } catch (e: Exception) {
        "Error retrieving screen log: ${e.message}"
    }

    // Null or empty screens print as [], and otherwise only the first screen's text appears.
    return if (screens.isNullOrEmpty()) {
        """{ 
 screens : [], 
 machinePhysicalAddress : $machinePhysicalAddress, 
 machineName : $machineName, 
 isAndroid : $isAndroid"""
    } else {
        """{ 
 screens : [
 $formattedScreen
 ], 
 machinePhysicalAddress : $machinePhysicalAddress, 
 machineName : $machineName, 
 isAndroid : $isAndroid"""
    }
}
