/*
 * Shows a splash screen with an animated progress bar and then opens OriginActivity. onCreate
 * reads a stored flag. When that flag is unset or true, the bar is animated, the flag is saved as
 * false and OriginActivity starts afterwards. Otherwise OriginActivity starts at once. In both
 * cases the splash activity finishes itself.
 */
package com.dalbedex.android_tv.presentation.splash

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.databinding.ActivitySplashBinding
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class SplashActivity : AppCompatActivity() {

    lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView because requestWindowFeature is rejected once content has
        // been added to the window.
        setupFullscreenMode()
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Timber.v("onCreate() called with: savedInstanceState = $savedInstanceState")
        if (isShouldShowSplash()) showProgress() else navigateToOriginActivity()
    }

    private fun navigateToOriginActivity() {
        startActivity(Intent(this, OriginActivity::class.java))
        finish()
    }

    private fun setupFullscreenMode() {
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
    }


    private fun showProgress() {
        binding.progress.progress = ZERO
        lifecycleScope.launch {
            updateProgressBar()
            delay(SPLASH_DURATION)
            // Storing "false" makes every later launch skip the splash and go straight to
            // OriginActivity.
            SharedPreferencesManager.saveValue("show_splash_activity", "false")
            startActivity(Intent(this@SplashActivity, OriginActivity::class.java))
            finish()
        }
    }

    /**
     * Steps the bar from 0 to 100 inclusive, which is 101 updates spaced SPLASH_DURATION / 100 =
     * 30 ms apart, or about 3 s in total. The extra 3000 ms delay in showProgress follows, so the
     * splash lasts about 6 s.
     */
    private suspend fun updateProgressBar() {
        val delayTime = SPLASH_DURATION / ONE_HUNDRED
        var currentProgress = ZERO
        while (currentProgress <= ONE_HUNDRED) {
            withContext(Dispatchers.Main) {
                binding.progress.progress = currentProgress
            }
            delay(delayTime)
            currentProgress++
        }
    }

    private fun isShouldShowSplash(): Boolean {
        val showSplashActivityFlag = SharedPreferencesManager.getValue("show_splash_activity")
        // An empty value means the flag was never saved, so the splash is shown. Any other value
        // goes through toBoolean, which gives true only for "true" in any letter case.
        return if (showSplashActivityFlag.isEmpty()) true else showSplashActivityFlag.toBoolean()
    }

    companion object {
        private const val SPLASH_DURATION = 3000L
        private const val ONE_HUNDRED = 100
        private const val ZERO = 0
    }
}
