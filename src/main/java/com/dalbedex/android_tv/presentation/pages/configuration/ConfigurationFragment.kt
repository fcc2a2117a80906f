/*
 * Screen where the user enters a server address and port, switches between IP-address and hostname
 * entry, picks an HTTP or HTTPS default port, and asks the view model to connect. onViewCreated
 * fills the inputs, attaches the listeners, then collects the view model's uiState while the view
 * is at least STARTED. An error state shows a toast, and a success state replaces this fragment
 * with PairingFragment. On each resume it checks the overlay permission and, if it is missing,
 * shows one of two dialogs. Both dialogs go through the single alertDialog field, so only the
 * newest one stays open.
 */
package com.dalbedex.android_tv.presentation.pages.configuration

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.databinding.ActivityAssignBinding
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.presentation.components.format.input.IpAddressTextWatcher
import com.dalbedex.android_tv.presentation.pages.Orientable
import com.dalbedex.android_tv.presentation.pages.pairing.PairingFragment
import com.dalbedex.android_tv.utils.extentions.getUniqueIdentifier
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class ConfigurationFragment : Fragment(), Orientable {

    /**
     * Set in onCreateView; getOrientationTargetView reads it directly so it can return null
     * instead of throwing.
     */
    private var _binding: ActivityAssignBinding? = null
    /**
     * Holds the last overlay dialog shown, so each new one can dismiss the previous first.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Created on the first switch to IP mode and reused afterwards, so the same instance can be
     * removed before it is added again.
     */
    private var ipAddressTextWatcher: IpAddressTextWatcher? = null

    /**
     * requireNotNull throws IllegalArgumentException if this is read while _binding is null, such
     * as before onCreateView.
     */
    private val binding get() = requireNotNull(_binding)

    private val viewModel: ConfigurationViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.tag(TAG).d("onCreate() called")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Timber.tag(TAG).d("onCreateView() called")
        _binding = ActivityAssignBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Inputs are put into IP mode before the toggle listeners exist, and state collection
        // starts last, once the views are wired.
        setupInputFields()
        setupListeners()
        observeState()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so coming back from the system settings screen re-checks the
        // permission, and no dialog appears once it is granted.
        showUseGuideIfNeeded()
    }

    private fun setupInputFields() = with(binding) {
        tvVersionIndicator.text = "v${MawiOriginApp.versionName}"
        // Always starts in IP-address mode, with the watcher and phone-class keyboard installed,
        // without reading the toggle's checked state.
        updateIpInputMode(false)
    }

    private fun setupListeners() = binding.run {
        btnAssign.setOnClickListener { handleAssignClick() }
        // Checked means HTTPS; each switch overwrites whatever port the user typed with that
        // protocol's default string.
        toggleHttpOrSsl.setOnCheckedChangeListener { _, isChecked ->
            updatePortForProtocol(isChecked)
        }
        toggleIpAddressOrHostname.setOnCheckedChangeListener { _, isChecked ->
            updateIpInputMode(isChecked)
        }
    }

    private fun handleAssignClick() = with(binding) {
        val address = editTextIp.text.toString()
        val port = editTextPort.text.toString()

        // If either field is empty the click does nothing and shows no message; no format check
        // happens here.
        if (address.isNotEmpty() && port.isNotEmpty()) {
            viewModel.startConnectionToServer(
                address = address,
                port = port,
                deviceUniqueIdentifier = requireContext().getUniqueIdentifier()
            )
        }
    }

    private fun updatePortForProtocol(isHttps: Boolean) {
        val defaultPortNumbers = if(isHttps) R.string.default_https_port_numbers
        else R.string.default_http_port_numbers

        binding.editTextPort.setText(getString(defaultPortNumbers))
    }

    private fun updateIpInputMode(isHostname: Boolean) = binding.editTextIp.run {
        hint = getString(if (isHostname) R.string.hostname else R.string.ip_address)

        // The watcher is removed on every call, so repeated switches to IP mode never stack two
        // listeners on the field.
        ipAddressTextWatcher?.let { removeTextChangedListener(it) }
        if (!isHostname) {
            // Example: IP to hostname to IP removes the watcher, leaves text input in hostname
            // mode, then re-adds the same instance.
            val watcher = ipAddressTextWatcher ?: IpAddressTextWatcher(this).also {
                ipAddressTextWatcher = it
            }
            addTextChangedListener(watcher)
            inputType = InputType.TYPE_CLASS_PHONE
        } else {
            inputType = InputType.TYPE_CLASS_TEXT
        }
    }

    private fun observeState() {
        Timber.tag(TAG).d("observeState() called")

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below STARTED and restarted when it
            // returns, so no state is handled while the view is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.uiState.collect { state ->
                        Timber.tag(TAG).d("Collected state $state")

                        // Default needs no action; the other two states either report an error or
                        // leave this screen.
                        when (state) {
                            is ConfigurationUiState.Default -> Unit
                            is ConfigurationUiState.OnError -> handleError(state.message)
                            is ConfigurationUiState.OnSuccess -> navigateToPairing(
                                authShortKey = state.code,
                                timeInSting = state.timeLeft
                            )
                        }
                    }
                }
            }
        }
    }

    private fun handleError(message: String) = Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()

    private fun showUseGuideIfNeeded() {
        Timber.i("showUseGuide() called")
        // If overlays are already allowed, nothing below runs.
        val canDrawOverlays = Settings.canDrawOverlays(requireActivity())
        Timber.tag(TAG).d("Can draw overlays: $canDrawOverlays")
        if (!canDrawOverlays) {
            // Fallback order: first the settings screen for this package, then the generic overlay
            // screen, and only if neither resolves, the manual-steps dialog.
            val canHandleOverlayPermissionIntent = canHandleOverlayPermissionIntent(requireContext())
            if (canHandleOverlayPermissionIntent) {
                showOverlayPermissionDialog(true)
            } else {
                val canHandleOverlayDirectPermissionIntent = canHandleOverlayDirectPermissionIntent(requireContext())
                if (canHandleOverlayDirectPermissionIntent) {
                    showOverlayPermissionDialog(false)
                } else {
                    showOverlayManualDialog()
                }
            }
        }
    }

    private fun showOverlayPermissionDialog(addPackagePath: Boolean) {
        // Dismissing the previous dialog keeps repeated resumes from stacking several dialogs.
        alertDialog?.dismiss()

        alertDialog = AlertDialog.Builder(context)
            .setTitle("Permission for over other apps")
            .setMessage(
                "For the proper functioning of the application, we need permission to display over other apps.\n\nPlease grant access for MAWI."
            )
            .setPositiveButton("Grant Permission") { _, _ ->
                try {
                    // The flag selects the same intent form that was found resolvable: this app's
                    // own entry when true, the general overlay list when false.
                    val intent = if (addPackagePath) {
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            "package:${requireContext().packageName}".toUri()
                        )
                    } else {
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: Exception) {
                    Timber.e(e.message, e.stackTraceToString())
                }
            }
            .setNegativeButton("Cancel", null)
            .create().apply {
                show()
            }
    }

    /**
     * Checks if any activity is capable of handling [Settings.ACTION_MANAGE_OVERLAY_PERMISSION]
     * (with this app's package URI)
     *
     * Returns true if there is at least one activity that can handle this action.
     **/
    private fun canHandleOverlayPermissionIntent(context: Context): Boolean {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "package:${context.packageName}".toUri()
        )

        val packageManager = context.packageManager
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity would reach.
        val activities = packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )

        Timber.tag(TAG).d(
            "Looking for general overlay permission activities: $activities , is empty: ${activities.isNotEmpty()}"
        )

        return activities.isNotEmpty()
    }

    /**
     * Checks if any activity is capable of handling [Settings.ACTION_MANAGE_OVERLAY_PERMISSION]
     * (without a package URI)
     *
     * Returns true if there is at least one activity that can handle this action.
     **/
    private fun canHandleOverlayDirectPermissionIntent(context: Context): Boolean {
        // Same action with no data URI, checked only when no activity accepts the package-specific
        // form.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION
        )

        val packageManager = context.packageManager
        val activities = packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )

        Timber.tag(TAG).d(
            "Looking for app-specific overlay permission activity: $activities , is empty: ${activities.isNotEmpty()}"
        )

        return activities.isNotEmpty()
    }

    private fun showOverlayManualDialog() {
        alertDialog?.dismiss()

        alertDialog = AlertDialog.Builder(context)
            .setTitle("Permission for over other apps")
            .setMessage(
                "For the proper functioning of the application, you need to add permissions manually. \n" +
                        "You can do this as follows: \n" +
                        "Settings -> Apps -> Special app access -> Display over other apps " +
                        "-> Find MAWI App -> Change the toggle to Allowed."
            )
            .setPositiveButton("OK", null)
            .create().apply {
                show()
            }
    }

    private fun navigateToPairing(authShortKey: String, timeInSting: String) {
        // The code and time left from the success state are passed through unchanged as strings.
        val pairingFragment = PairingFragment.newInstance(authShortKey, timeInSting)

        requireActivity()
            .supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, pairingFragment)
            .commit()
    }

    override fun getOrientationTargetView(): View? {
        // Reads _binding directly, so it returns null when no view is bound instead of throwing.
        return _binding?.root
    }

    companion object {
        const val TAG = "ConfigurationFragment"
    }
}
