/*
 * Translates Android ActivityInfo orientation constants two ways: into a stored rotation value
 * held by SharedPreferencesManager, and into a rotation angle in degrees. The two methods are
 * independent and keep no state of their own.
 */
package com.dalbedex.android_tv.client.helpers

import android.content.pm.ActivityInfo
import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager

object ScreenOrientationHelper {
    /**
     * Stores the orientation's ScreenRotationMode code (LANDSCAPE and PORTRAIT share theirs) as a
     * decimal string under "rotation"; values other than the four handled constants leave the
     * stored value unchanged.
     */
    fun setScreenOrientation(orientation: Int){
        // Landscape and portrait write the ActivityInfo constant as text directly, while the two
        // reverse cases go through saveRotationMode with the flipped ScreenRotationMode.
        when(orientation){
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
                SharedPreferencesManager.saveValue("rotation",ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.toString())
            }
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                SharedPreferencesManager.saveValue("rotation",ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.toString())
            }
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                SharedPreferencesManager.saveRotationMode(ScreenRotationMode.LandscapeFlipped)
            }
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> {
                SharedPreferencesManager.saveRotationMode(ScreenRotationMode.PortraitFlipped)
            }
        }
    }

    fun getScreenAngle(orientation: Int?): Float {
        // Example: REVERSE_PORTRAIT gives 270f; null, as well as any unlisted constant such as
        // SCREEN_ORIENTATION_UNSPECIFIED, gives 360f, a full turn rather than 0f.
        return when (orientation) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> 90f
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> 0f
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> 270f
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> 180f
            else -> 360f // Default angle
        }
    }


}
