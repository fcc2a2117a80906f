/*
 * Runs a pairing screen: it shows a short code, a QR code that links to the server's admin page,
 * and a countdown until the code expires. When the countdown ends, or when no code has been set,
 * it fetches a new code. setCodeValues must be called before start for the countdown to run;
 * otherwise start requests a code right away. While bound, it listens to the registration
 * preference and finishes pairing when that value changes.
 */
package com.dalbedex.android_tv.presentation.pages.pairing

import com.dalbedex.android_tv.client.services.singletones.SetupService
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.common.ConnectionProperties
import com.dalbedex.android_tv.data.convertors.DurationConverter
import com.dalbedex.android_tv.domain.repository.AppPages
import com.dalbedex.android_tv.domain.repository.IAppUserFlow
import com.dalbedex.android_tv.domain.repository.IAuthRepository
import com.dalbedex.android_tv.utils.QRGenerator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class PairingPresenter(
    private val authRepository: IAuthRepository,
    private val appUserFlow: IAppUserFlow
) :
    PairingContract.Presenter, SharedPreferencesManager.ValueChangeListener {
    override var view: PairingContract.View? = null
    private var code = ""
    private var time = ""
    /**
     * Holds the current coroutine, either the countdown or a code fetch, so unBind can cancel it.
     */
    private var timerJob: Job? = null

    override fun bind(view: PairingContract.View) {
        super.bind(view)
        SharedPreferencesManager.trackValueChanges("isRegisteredAndroidGroup", this)
    }

    override fun onValueChanged(key: String, newValue: String) {
        Timber.tag("PairingPresenter")
            .i("onValueChanged(): key=%s, newValue=%s, currentCode=%s, currentTime=%s", key, newValue, code, time)
        when (key) {
            "isRegisteredAndroidGroup" -> {
                view?.pairingComplete()
                appUserFlow.movedTo(AppPages.Waiting)
            }
        }
    }

    override suspend fun start() {
        startCountdown()
    }

    override fun setCodeValues(code: String, time: String) {
        Timber.v("setCodeValues() called with: code = $code, time = $time")
        this.code = code
        this.time = time
        // Stores the code and also forwards it to the user flow.
        appUserFlow.onDevicePairingCode(code)
    }

    private fun startCountdown() {
        // An empty code or time means there is no usable code yet, so a new one is fetched instead
        // of counting down.
        if (code.isNotEmpty() && time.isNotEmpty()) {
            // The time string is parsed to a duration and counted down in milliseconds.
            startTimer(DurationConverter.stringToDuration(time).toMillis())
            view?.showAuthShortKey(code)
            view?.showQrCodeImage(QRGenerator.generateQRCode(buildQRCodeLink()))
            SetupService().initialize()
        } else
            timerJob = CoroutineScope(Dispatchers.Main).launch {
                onTimerFinish()
            }
    }

    private fun buildQRCodeLink(): String {
        return "${ConnectionProperties.scheme}://${ConnectionProperties.ip}:60669/#/Admin/Info"
    }

    private fun startTimer(totalMillis: Long) {
        timerJob = CoroutineScope(Dispatchers.Main).launch {
            var millisLeft = totalMillis
            // Example: 3,661,000 ms shows 01:01:01, then 01:01:00 one second later. A remainder
            // under 1000 ms still gets one tick, which shows 00:00:00.
            while (millisLeft > 0) {
                val hours = TimeUnit.MILLISECONDS.toHours(millisLeft)
                val minutes = TimeUnit.MILLISECONDS.toMinutes(millisLeft) % 60
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisLeft) % 60

                val timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                view?.showExpirationTime(timeString)
                delay(1000)
                millisLeft -= 1000
            }
            onTimerFinish()
        }
    }

    // Requests a fresh pairing code and restarts the countdown with it
    private  suspend fun onTimerFinish() {
        val response = withContext(Dispatchers.IO) {
            // If no view is bound, an empty identifier is sent.
            authRepository.retrievePairingCode(view?.deviceUniqueIdentifier()?:"")
        }

        withContext(kotlinx.coroutines.Dispatchers.Main) {
            // On success, the new code is stored and startCountdown runs again, so the cycle
            // repeats for as long as the presenter is bound.
            response.onSuccess {
                setCodeValues(it.code, it.timeLeft)
                startCountdown()
            }

            // On failure, no new countdown starts; only the error message is shown.
            response.exceptionOrNull()?.let {
                view?.handleError("The server connection could not be established. Please ensure that the correct IP address has been inputted and that the server is currently operational")
            }
        }
    }

    override fun unBind() {
        // Cancelling stops the countdown, or a fetch started from the else branch.
        timerJob?.cancel()
        // Removing the listener means a later preference change no longer calls this presenter or
        // its view.
        SharedPreferencesManager.removeValueChangeListener("isRegisteredAndroidGroup", this)
        super.unBind()
    }
}
