package com.dalbedex.android_tv.presentation.pages.demonstration

import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.fragment.app.FragmentActivity

import com.dalbedex.android_tv.R

import org.greenrobot.eventbus.EventBus

/**
 * Standalone host that shows a DemonstrationFragment for testing the RSS overlay.
 */
class RssOverlayTestActivity : androidx.fragment.app.FragmentActivity() {
    /**
     * The cast throws if the container holds no DemonstrationFragment, so use this only after
     * onCreate has added it.
     */
    val demonstration: DemonstrationFragment
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container) as DemonstrationFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while the overlay is on screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val container = FrameLayout(this).apply { id = R.id.fragment_container }
        setContentView(container)
        // On recreation the fragment manager restores the fragment itself, and replacing it here
        // would discard that restored instance.
        if (savedInstanceState == null) {
            // commitNow adds the fragment synchronously, so it can be looked up right away.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, DemonstrationFragment())
                .commitNow()
        }
    }

    override fun onStart() {
        super.onStart()
        // Keep EventBus events away from the hosted fragment.
        EventBus.getDefault().unregister(demonstration)
    }
}
