/*
 * Shows a static license-expired screen. It only inflates its layout and logs the creation and
 * destruction of its view under a fixed tag.
 */
package com.dalbedex.android_tv.presentation.pages.licenseExpired

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.dalbedex.android_tv.R

import timber.log.Timber

class LicenseExpiredFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Timber.tag(TAG).i("LicenseExpiredFragment onCreateView()")

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_license_expired, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.tag(TAG).i("LicenseExpiredFragment onDestroyView()")
    }

    companion object {
        private const val TAG = "LicenseExpiredFragment"
    }
}
