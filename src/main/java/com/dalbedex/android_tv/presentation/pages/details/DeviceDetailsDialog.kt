/*
 * Shows a full-screen dialog that cannot be cancelled and displays three values: the strings
 * stored in shared preferences under "locationName" and "ip", and the device's internal IP
 * address. onCreateView inflates the layout. onViewCreated then binds the three text views and
 * fills them, so findView must run before showData. onStart registers the fragment with the
 * default EventBus and styles the window, and onStop unregisters it. This ties the subscription to
 * the period when the dialog is started.
 */
package com.dalbedex.android_tv.presentation.pages.details

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.client.walls.helpers.PhysicalAddressHelper
import com.dalbedex.android_tv.common.SnapshotHolder
import com.dalbedex.android_tv.observers.BaseEvent
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import com.dalbedex.android_tv.utils.extentions.toPNGBase64Quality100String

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

class DeviceDetailsDialog : DialogFragment() {

    companion object {
        const val TAG_ID = "DeviceDetailsDialog_TAG_ID"
    }

    /**
     * These lateinit fields are set only in findView. Reading them before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var locationNameTextView: TextView
    private lateinit var severIpTextView: TextView
    private lateinit var agentIpTextView: TextView

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View =
            inflater.inflate(R.layout.custom_identify_dialog_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The text views must be bound before showData writes to them, or the first assignment
        // fails.
        findView(view)
        showData()
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws if the same object is registered twice. Pairing this call with the
        // unregister in onStop keeps each start to a single registration.
        EventBus.getDefault().register(this)
        // The dialog and window exist only after super.onStart(). If either is null, the styling
        // is skipped.
        dialog?.window?.apply {
            // The transparent background removes the default dialog frame, so only the layout's
            // own drawing is visible.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Window has no isCancelable property, so this sets the DialogFragment's own flag.
            // Back presses and outside touches then do not dismiss the dialog.
            isCancelable = false
            // MATCH_PARENT in both directions stretches the dialog window to cover the whole
            // screen instead of wrapping its content.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
        // This runs on every start, so the immersive flags are applied again each time the dialog
        // returns to the foreground.
        hideSystemUI()
    }

    // Hides the status and navigation bars in sticky immersive mode
    private fun hideSystemUI() {
        dialog?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    fun handleNavigationEvent(event: BaseEvent) {
    }

    private suspend fun onScreenBitmapChanged(bitmap: Bitmap?) {
        Timber.v("onScreenBitmapChanged() called with: bitmap = ${bitmap != null}")
        bitmap?.let {
            withContext(Dispatchers.IO) {
                try {
                    val pngBitmap =
                        Bitmap.createScaledBitmap(
                            it,
                            OriginActivity.SNAPSHOT_QUALITY,
                            OriginActivity.SNAPSHOT_QUALITY,
                            true
                        )
                    val base64 = pngBitmap.toPNGBase64Quality100String()
                    SnapshotHolder.addImage(base64)
                    pngBitmap.recycle()
                    it.recycle()
                } catch (outOfMemoryError: OutOfMemoryError) {
                    Timber.e("Failed to process bitmap due to insufficient memory")
                    outOfMemoryError.printStackTrace()
                } catch (e: Exception) {
                    Timber.e("Failed to process bitmap e=${e.localizedMessage}")
                    e.printStackTrace()
                }
            }
        }
    }

    private fun findView(parentView: View) {
        // Each id must exist in custom_identify_dialog_layout. A missing id gives null, which
        // fails on assignment to these non-null fields.
        locationNameTextView = parentView.findViewById(R.id.locationName)
        severIpTextView = parentView.findViewById(R.id.server_ip)
        agentIpTextView = parentView.findViewById(R.id.agent_ip)
    }

    private fun showData() {
        // The values are read once, when the view is created. Later changes to the preferences or
        // the IP do not update the open dialog.
        val locationNameValue = SharedPreferencesManager.getValue("locationName")
        val ipValue = SharedPreferencesManager.getValue("ip")
        val internalIpAddressValue = PhysicalAddressHelper.internalIpAddress
        locationNameTextView.text = locationNameValue
        severIpTextView.text = ipValue
        agentIpTextView.text = internalIpAddressValue
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
