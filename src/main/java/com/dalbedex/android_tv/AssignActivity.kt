/*
 * Collects a server IP and port from two text fields, turns them into a URL and requests an assign
 * code for this device. The click handler first stores the URL in GlobalProperties,
 * ConnectionProperties and SharedPreferencesManager. It then starts a coroutine that fetches the
 * code on the IO dispatcher and opens AssignCodeActivity with the code and time left. SetupService
 * is initialised right after the coroutine is launched, so it does not wait for the code request.
 */
package com.dalbedex.android_tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import com.dalbedex.android_tv.api.models.RestApiRepository
import com.dalbedex.android_tv.client.services.singletones.SetupService
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.common.ConnectionProperties
import com.dalbedex.android_tv.common.GlobalProperties
import com.dalbedex.android_tv.common.deviceHelper.DeviceHelper
import com.dalbedex.android_tv.extentions.addProtocolToIpAddress
import com.dalbedex.android_tv.extentions.extractHost
import com.dalbedex.android_tv.extentions.extractPort
import com.dalbedex.android_tv.extentions.extractScheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssignActivity : BaseActivity() {
    private lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assign)

        rootView = findViewById(android.R.id.content)

        val ipAddressEditText: EditText = findViewById(R.id.editText_ip)
        val portEditText: EditText = findViewById(R.id.editText_port)
        val assignButton: AppCompatButton = findViewById(R.id.btn_assign)

        hideKeyboard(ipAddressEditText)

        val deviceId = DeviceHelper.getDeviceId()
        val self = this

        // Returning true consumes the Done action after hiding the keyboard; any other action
        // returns false so the default editor handling still runs.
        ipAddressEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                self.hideKeyboard(ipAddressEditText)
                true
            } else {
                false
            }
        }

        assignButton.setOnClickListener {
            val serverUrl = "${ipAddressEditText.text}:${portEditText.text}"
            val url = addProtocolToIpAddress(serverUrl)
            // The flag is stored as the string "true", not as a boolean.
            SharedPreferencesManager.saveValue("isFirstLaunchApp", "true")
            GlobalProperties.serverUrl = url
            // Connection settings are stored before the request, so they persist even if no code
            // comes back.
            saveUrlConnection(url)

            lifecycleScope.launch {
                // The request runs on the IO dispatcher, and the launch continues
                // only once the result is back. A null result ends the coroutine and no code
                // screen opens.
                val deviceCodeModel = withContext(Dispatchers.IO) {
                    val repository = RestApiRepository()
                    repository.getAssignCodeAsync(deviceId)
                } ?: return@launch
                // The model is stored globally before navigating, which keeps it readable from
                // other screens.
                GlobalProperties.assignCodeModel = deviceCodeModel
                withContext(Dispatchers.Main) {
                    self.goToAssignCodeActivity(
                            deviceCodeModel.code,
                            deviceCodeModel.timeLeft.toString()
                    )
                }
            }
            // launch returns at once, so this call runs while the request may still be pending.
            SetupService().init(false)
        }

        // Records this activity's toString() as the current activity.
        GlobalProperties.currentActivity = toString()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The in-memory ConnectionProperties and the persisted preferences get the same four values.
     * The !! calls throw if the scheme or host cannot be extracted from the URL.
     */
    private fun saveUrlConnection(url: String) {
        ConnectionProperties.url = url
        ConnectionProperties.scheme = extractScheme(url)
        ConnectionProperties.ip = extractHost(url)
        ConnectionProperties.port = extractPort(url)

        SharedPreferencesManager.saveValue("url", url)
        SharedPreferencesManager.saveValue("scheme", extractScheme(url)!!)
        SharedPreferencesManager.saveValue("ip", extractHost(url)!!)
        SharedPreferencesManager.saveValue("port", extractPort(url))
    }

    /**
     * The time left arrives here already converted to a string and is passed on as a string extra.
     */
    private fun goToAssignCodeActivity(code: String, timeLeft: String) {
        val intent = Intent(this, AssignCodeActivity::class.java)

        intent.putExtra("assignCode", code)
        intent.putExtra("timeLeft", timeLeft)

        startActivity(intent)
    }

    private fun hideKeyboard(editIpAddressEditText: EditText) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(editIpAddressEditText.windowToken, 0)
    }
}
