/*
 * Shows the device pairing screen. The auth short code and expiration time arrive as fragment
 * arguments and go to an injected presenter once the view exists. The presenter calls back through
 * the contract setters to show the code, the time and a QR image. When the presenter reports
 * completion, this fragment replaces itself with a waiting screen in fragment_container. Views are
 * bound in findView before the presenter is first called, so the setters depend on onViewCreated
 * having run.
 */
package com.dalbedex.android_tv.presentation.pages.pairing

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf

import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.presentation.base.BaseFragment
import com.dalbedex.android_tv.presentation.pages.Orientable
import com.dalbedex.android_tv.presentation.pages.wait.WaitingFragment
import com.dalbedex.android_tv.utils.extentions.uniqueIdentifier

import org.koin.android.ext.android.inject

class PairingFragment : BaseFragment<PairingContract.View>(), PairingContract.View, Orientable {

    companion object {
        private const val EXTRA_AUTH_SHORT_CODE = "extra_auth_short_code"
        private const val EXTRA_EXPIRATION_TIME = "extra_expiration_time"
        /**
         * Both parameters default to null. bundleOf still stores the keys, with null values.
         */
        fun newInstance(code: String? = null, expirationTime: String? = null) =
            PairingFragment().apply {
                arguments = bundleOf(
                    EXTRA_AUTH_SHORT_CODE to code,
                    EXTRA_EXPIRATION_TIME to expirationTime
                )
            }
    }

    /**
     * inject() resolves the presenter lazily from Koin on first access, so a binding for
     * PairingContract.Presenter must exist by then.
     */
    override val presenter: PairingContract.Presenter by inject()
    private lateinit var timeTextOutput: TextView
    private lateinit var authShortTextOutput: TextView
    private lateinit var qrCodeOutputView: ImageView
    /**
     * This field is nullable, so setupView quietly skips the version text if the layout has no
     * such id.
     */
    private var versionIndicator: TextView? = null

    /**
     * requireContext throws IllegalStateException if the fragment is not attached to a context.
     */
    override fun deviceUniqueIdentifier(): String = requireContext().uniqueIdentifier

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.activity_assign_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(view)
        setupView()
        // arguments is null only when the fragment is built without newInstance. In that case the
        // presenter never receives code values.
        arguments?.let {
            // getString returns the default when the key is missing or maps to null. So
            // newInstance() with no arguments passes "" and "" to the presenter.
            val authShortCode = it.getString(EXTRA_AUTH_SHORT_CODE, "")
            val expirationTime = it.getString(EXTRA_EXPIRATION_TIME, "")
            presenter.setCodeValues(authShortCode, expirationTime)
        }
    }

    override fun pairingComplete() {
        // replace removes the fragments in fragment_container and adds WaitingFragment. commit()
        // runs asynchronously and throws if called after the activity has saved its state.
        requireActivity().supportFragmentManager.beginTransaction().replace(
            R.id.fragment_container, WaitingFragment.newInstance()
        ).commit()
    }

    private fun findView(parentView: View) {
        authShortTextOutput = parentView.findViewById(R.id.tv_assignCode)
        timeTextOutput = parentView.findViewById(R.id.timerTextView)
        qrCodeOutputView = parentView.findViewById(R.id.QR_code)
        versionIndicator = parentView.findViewById(R.id.tv_version_indicator)
    }

    override fun handleError(string: String) {
    }

    override fun handleError(resource: Int) {
    }

    override fun showExpirationTime(time: String) {
        timeTextOutput.text = time
    }

    override fun showAuthShortKey(shortKey: String) {
        authShortTextOutput.text = shortKey
    }

    override fun showQrCodeImage(qrImage: Bitmap) {
        qrCodeOutputView.setImageBitmap(qrImage)
    }

    private fun setupView() {
        // If versionName is "1.2", the indicator shows "v1.2".
        versionIndicator?.text = "v${MawiOriginApp.versionName}"
    }

    override fun getOrientationTargetView(): View? {
        // view is null before onCreateView and after onDestroyView, so callers get null outside
        // the view's lifetime.
        return view?.findViewById(R.id.pairing_root)
    }

}
