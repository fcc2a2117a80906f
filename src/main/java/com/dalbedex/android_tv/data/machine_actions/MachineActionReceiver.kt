/*
 * Hands each non-null broadcast intent to the injected planner on a shared IO coroutine scope,
 * using goAsync to keep the broadcast open while that work runs. Each run is capped at fifteen
 * seconds, and timeouts and exceptions are logged.
 */
package com.dalbedex.android_tv.data.machine_actions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

class MachineActionReceiver : BroadcastReceiver(), KoinComponent {

    companion object {
        private const val EXECUTION_TIMEOUT_MS = 15_000L
        /**
         * Lives in the companion, so every receiver instance shares it; SupervisorJob stops one
         * failed launch from cancelling the scope for later broadcasts.
         */
        private val receiverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    private val planner: MachineActionsPlanner by inject()

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return

        // goAsync has to be called inside onReceive itself, before the coroutine starts.
        val pending = goAsync()
        receiverScope.launch {
            try {
                // A null result means the planner did not finish within the timeout
                val result = withTimeoutOrNull(EXECUTION_TIMEOUT_MS) {
                    planner.onAlarm(intent)
                    true
                }
                if (result == null) {
                    Timber.tag("MachineActionReceiver").w("execution_timeout")
                }
            } catch (e: Exception) {
                Timber.tag("MachineActionReceiver").e(e, "execution_failed")
            } finally {
                // In finally, so the pending result is finished after success, timeout or failure
                // alike.
                pending.finish()
            }
        }
    }
}
