package com.dalbedex.android_tv.client.services.singletones

import android.os.SystemClock
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.diagnostics.TestLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import microsoft.aspnet.signalr.client.ConnectionState
import timber.log.Timber

class SignalRService {
    enum class RecoveryMode {
        NONE,
        PAIRING,
        REGISTERED
    }

    /// Runs the post-registration steps for the current connection session: registers the handlers,
    /// syncs the machine, registers it for all time, notifies the web client and starts the timer service.
    fun performPostRegistrationIfNeeded(force: Boolean = false) {
        Timber.tag("SignalRService").i(
            "performPostRegistrationIfNeeded(force=%s) called. lastPostRegistrationProxyId=%s, currentProxyId=%s",
            force,
            lastPostRegistrationProxyId.get(),
            currentProxyId()
        )
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.performPostRegistration.enter force=$force lastPostRegistrationProxyId=${lastPostRegistrationProxyId.get()} currentProxyId=${currentProxyId()} state=${connectionManager.state.value} inProgress=${postRegistrationInProgress.get()}"
            )
        }

        // Only one post-registration run may own the job at a time; each run gets its own run id.
        val registrationJob = synchronized(postRegistrationJobLock) {
            // The flag is claimed by compare-and-set, so a second call while a run is active
            // returns at once, even with force set; force does not cancel or replace the running
            // job.
            if (!postRegistrationInProgress.compareAndSet(false, true)) {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.performPostRegistration.skip.inProgress proxyId=${currentProxyId()} force=$force"
                    )
                }
                Timber.tag("SignalRService").i(
                    "performPostRegistrationIfNeeded: another run already owns the job -> skipping"
                )
                return
            }

            // Each run gets a fresh id; every later check compares it with postRegistrationRunId,
            // so any newer run makes this one stale and it stops at its next check.
            val runId = postRegistrationRunId.incrementAndGet()
            // The job is created LAZY so that postRegistrationJob and the completion handler are
            // in place before any of its body runs; it is started only after the lock is released.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.performPostRegistration.launch.enter runId=$runId force=$force state=${connectionManager.state.value} proxyId=${currentProxyId()}"
                    )
                }
                ensureActive()
                val token = SharedPreferencesManager.getValue("token")
                if (token.isNullOrBlank()) {
                    TestLog.w("SignalRService.performPostRegistration.skip.noToken")
                    Timber.tag("SignalRService").i("performPostRegistrationIfNeeded: no token -> skipping")
                    return@launch
                }
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i("SignalRService.performPostRegistration.token.ok length=${token.length}")
                }
                val savedMachine = MachineManager.getMachineData()
                ensureActive()
                if (savedMachine == null) {
                    TestLog.w("SignalRService.performPostRegistration.skip.noMachine")
                    Timber.tag("SignalRService").w("performPostRegistrationIfNeeded: no saved machine -> skipping")
                    return@launch
                }
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.performPostRegistration.machine.ok physical=${savedMachine.physicalAddress} title=${savedMachine.title} monitors=${savedMachine.monitors?.size}"
                    )
                }

                val registrationSession = connectionManager.session
                // A missing session gives -1, but that case always returns at the readiness check
                // below, so -1 never reaches the commit.
                val proxyId = registrationSession?.proxyId ?: -1
                // The session is captured once here, and all later steps check against this same
                // object, so a reconnect that swaps the session mid-run is detected by isCurrent
                // rather than silently continuing on the new connection.
                if (connectionManager.state.value != ConnectionState.Connected ||
                    registrationSession == null ||
                    !connectionManager.isCurrent(registrationSession) ||
                    postRegistrationRunId.get() != runId
                ) {
                    TestLog.w(
                        "SignalRService.performPostRegistration.skip.connectionNotReady state=${connectionManager.state.value} proxyId=$proxyId"
                    )
                    Timber.tag("SignalRService").w(
                        "performPostRegistrationIfNeeded: connection is not ready. state=%s, proxyId=%s",
                        connectionManager.state.value,
                        proxyId
                    )
                    return@launch
                }
                // lastPostRegistrationProxyId records the proxy id of the last committed run;
                // matching it means this connection is already registered, unless force is set.
                if (!force && lastPostRegistrationProxyId.get() == proxyId) {
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.skip.alreadyDone proxyId=$proxyId force=$force"
                        )
                    }
                    Timber.tag("SignalRService").i(
                        "performPostRegistrationIfNeeded: already done for proxyId=$proxyId -> skipping"
                    )
                    // Make sure the ping loop is still alive even if this run
                    // did not do the registration because it was marked as already done.
                    ensurePingLoop(registrationSession, "post-registration-already-done")
                    return@launch
                }

                try {
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.start proxyId=$proxyId force=$force state=${connectionManager.state.value}"
                        )
                    }
                    Timber.tag("SignalRService").i("performPostRegistrationIfNeeded: starting for proxyId=$proxyId")
                    // CONTRACT: registered handlers must exist only for the current physical
                    // SignalR connection/session before registerMachineAllTime is invoked.
                    registeredHandlersRegistered.set(false)
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.beforeRegisterHandlers proxyId=$proxyId"
                        )
                    }
                    if (!registerRegisteredHandlers()) {
                        TestLog.w(
                            "SignalRService.performPostRegistration.handlers.failed generation=${registrationSession.generation} proxyId=$proxyId"
                        )
                        // A reconnect is scheduled only if this session is still current, so a
                        // failure on an already replaced connection does not tear down its
                        // successor.
                        if (connectionManager.isCurrent(registrationSession)) {
                            scheduleReconnect(
                                reason = "performPostRegistrationIfNeeded-handler-registration-failed",
                                forceRecreate = true,
                                resetRegistration = true
                            )
                        }
                        return@launch
                    }
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.afterRegisterHandlers proxyId=$proxyId"
                        )
                    }

                    // Sync the machine with the server before the final all-time registration,
                    // so registerMachineAllTime is not called with a stale local-only object first.
                    val registrationContext = coroutineContext
                    val syncedMachine = try {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.beforeSyncMachine proxyId=$proxyId physical=${savedMachine.physicalAddress}"
                            )
                        }
                        // The lambda is evaluated by the sync step to decide whether its result
                        // may still be applied; returning null means the run went stale, and this
                        // run then stops without registering.
                        syncMachineOnReconnect(savedMachine) {
                            registrationContext.isActive &&
                                postRegistrationRunId.get() == runId &&
                                postRegistrationInProgress.get() &&
                                connectionManager.isCurrent(registrationSession) &&
                                connectionManager.state.value == ConnectionState.Connected
                        } ?: run {
                            if (TestLog.verboseDiagnosticsEnabled) {
                                Timber.tag("TestTag").i(
                                    "SignalRService.performPostRegistration.stop.syncApplyStale runId=$runId generation=${registrationSession.generation} proxyId=$proxyId"
                                )
                            }
                            return@launch
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        TestLog.e(e, "SignalRService.performPostRegistration.syncMachine.error proxyId=$proxyId message=${e.message}")
                        Timber.tag("SignalRService").e(e, "syncMachineOnReconnect failed, will continue with local machine")
                        savedMachine
                    }
                    ensureActive()

                    if (postRegistrationRunId.get() != runId ||
                        !connectionManager.isCurrent(registrationSession) ||
                        connectionManager.state.value != ConnectionState.Connected
                    ) {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.stop.afterSyncStale runId=$runId generation=${registrationSession.generation} proxyId=$proxyId"
                            )
                        }
                        return@launch
                    }
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.afterSyncMachine proxyId=$proxyId physical=${syncedMachine.physicalAddress} monitors=${syncedMachine.monitors?.size}"
                        )
                    }

                    val registerFuture = try {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.beforeRegisterMachineAllTime proxyId=$proxyId state=${connectionManager.state.value}"
                            )
                        }
                        // The false argument and the run-id check are passed straight through; the
                        // lambda lets the call tell whether this run is still the newest.
                        registerMachineAllTime(syncedMachine, false, registrationSession) {
                            postRegistrationRunId.get() == runId
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        TestLog.e(e, "SignalRService.performPostRegistration.registerMachineAllTime.invokeError proxyId=$proxyId message=${e.message}")
                        Timber.tag("SignalRService").e(e, "registerMachineAllTime invocation failed")
                        null
                    }
                    // null means either the call threw or it returned no future; both lead to a
                    // forced reconnect with the registration reset.
                    if (registerFuture == null) {
                        TestLog.w("SignalRService.performPostRegistration.registerMachineAllTime.null proxyId=$proxyId")
                        if (connectionManager.isCurrent(registrationSession)) {
                            Timber.tag("SignalRService").w(
                                "performPostRegistrationIfNeeded: registerMachineAllTime returned null -> scheduling forced reconnect"
                            )
                            scheduleReconnect(
                                reason = "performPostRegistrationIfNeeded-result-null",
                                forceRecreate = true,
                                resetRegistration = true
                            )
                        } else if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.resultNull.stale generation=${registrationSession.generation} proxyId=$proxyId"
                            )
                        }
                        return@launch
                    }

                    try {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.registerFuture.await.before proxyId=$proxyId timeoutMs=8000 state=${connectionManager.state.value}"
                            )
                        }
                        // Waits at most 8000 ms, 8 seconds, for the server acknowledgement; a
                        // timeout lands in the catch below like any other error.
                        registerFuture.await(8_000L)
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.registerFuture.await.after proxyId=$proxyId state=${connectionManager.state.value} currentProxy=${currentProxyId()}"
                            )
                        }
                        Timber.tag("SignalRService").i("performPostRegistrationIfNeeded: registerMachineAllTime completed successfully")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // An error from a run that is already stale, or from a replaced session,
                        // is ignored so it cannot force a reconnect of the newer connection.
                        if (postRegistrationRunId.get() != runId || !connectionManager.isCurrent(registrationSession)) {
                            if (TestLog.verboseDiagnosticsEnabled) {
                                Timber.tag("TestTag").i(
                                    "SignalRService.performPostRegistration.registerResult.staleErrorIgnored runId=$runId generation=${registrationSession.generation} proxyId=$proxyId errorType=${e.javaClass.simpleName}"
                                )
                            }
                            return@launch
                        }
                        TestLog.e(
                            e,
                            "SignalRService.performPostRegistration.registerFuture.await.error proxyId=$proxyId errorType=${e.javaClass.name} message=${e.message} state=${connectionManager.state.value} currentProxy=${currentProxyId()}"
                        )
                        Timber.tag("SignalRService").e(e, "performPostRegistrationIfNeeded: registration await failed/timed out -> scheduling forced reconnect")
                        if (connectionManager.isCurrent(registrationSession)) {
                            // Resetting to -1 and 0 ensures the next run does not treat this proxy
                            // as already registered.
                            lastPostRegistrationProxyId.set(-1)
                            lastAndroidGroupRegistrationAtMs.set(0L)
                            scheduleReconnect(
                                reason = "performPostRegistrationIfNeeded-result-error",
                                forceRecreate = true,
                                resetRegistration = true
                            )
                        }
                        return@launch
                    }

                    ensureActive()
                    // The acknowledgement may arrive after a reconnect; the state is checked again
                    // so a stale ack is not recorded as success.
                    if (postRegistrationRunId.get() != runId ||
                        !connectionManager.isCurrent(registrationSession) ||
                        connectionManager.state.value != ConnectionState.Connected
                    ) {
                        TestLog.w(
                            "SignalRService.performPostRegistration.staleOrDisconnectedAfterAck expectedProxy=$proxyId actualProxy=${currentProxyId()} state=${connectionManager.state.value}"
                        )
                        Timber.tag("SignalRService").w(
                            "performPostRegistrationIfNeeded: registration ACK arrived for stale proxy. expected=%s, actual=%s, state=%s",
                            proxyId,
                            currentProxyId(),
                            connectionManager.state.value
                        )
                        return@launch
                    }

                    // The commit runs under the same lock that guards the in-progress flag and the
                    // job field, so these conditions cannot change between the check and the
                    // writes of lastPostRegistrationProxyId, the recovery mode and the ping loop
                    // start.
                    val committed = synchronized(postRegistrationJobLock) {
                        if (postRegistrationRunId.get() == runId &&
                            postRegistrationInProgress.get() &&
                            connectionManager.isCurrent(registrationSession) &&
                            connectionManager.state.value == ConnectionState.Connected
                        ) {
                            lastPostRegistrationProxyId.set(proxyId)
                            lastAndroidGroupRegistrationAtMs.set(SystemClock.elapsedRealtime())
                            setRecoveryMode(RecoveryMode.REGISTERED, "performPostRegistrationIfNeeded success for proxyId=$proxyId")
                            ensurePingLoop(registrationSession, reason = "post-registration-success")
                            true
                        } else {
                            false
                        }
                    }
                    if (!committed) {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.commitRejected runId=$runId generation=${registrationSession.generation} proxyId=$proxyId"
                            )
                        }
                        return@launch
                    }

                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.success proxyId=$proxyId state=${connectionManager.state.value} lastPostRegistrationProxyId=${lastPostRegistrationProxyId.get()}"
                        )
                    }

                    // From here on, the connection state is no longer checked, only the run id and
                    // the session; registration is already committed.
                    ensureActive()
                    if (postRegistrationRunId.get() != runId ||
                        !connectionManager.isCurrent(registrationSession)
                    ) {
                        return@launch
                    }
                    val mac = SharedPreferencesManager.getValue("physicalAddress")
                    // The token is read again rather than reused from the start of the run, so a
                    // value stored meanwhile is the one sent.
                    val auth = "Bearer ${SharedPreferencesManager.getValue("token")}"
                    try {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.beforeNotifyWebClient mac=$mac proxyId=$proxyId"
                            )
                        }
                        notifyWebClient(mac, auth)
                        ensureActive()
                        if (postRegistrationRunId.get() == runId &&
                            connectionManager.isCurrent(registrationSession)
                        ) {
                            if (TestLog.verboseDiagnosticsEnabled) {
                                Timber.tag("TestTag").i(
                                    "SignalRService.performPostRegistration.afterNotifyWebClient mac=$mac proxyId=$proxyId"
                                )
                            }
                            Timber.tag("SignalRService").i("performPostRegistrationIfNeeded: notifyWebClient succeeded")
                        } else {
                            if (TestLog.verboseDiagnosticsEnabled) {
                                Timber.tag("TestTag").i(
                                    "SignalRService.performPostRegistration.stop.afterNotifyStale runId=$runId generation=${registrationSession.generation} proxyId=$proxyId"
                                )
                            }
                            return@launch
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        TestLog.e(e, "SignalRService.performPostRegistration.notifyWebClient.error mac=$mac proxyId=$proxyId message=${e.message}")
                        Timber.tag("SignalRService").e(e, "performPostRegistrationIfNeeded: notifyWebClient failed (will continue)")
                    }

                    // The same staleness check runs again, so a run that was replaced while
                    // notifying does not start the timer service.
                    ensureActive()
                    if (postRegistrationRunId.get() != runId ||
                        !connectionManager.isCurrent(registrationSession)
                    ) {
                        return@launch
                    }

                    try {
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.beforeStartTimerService proxyId=$proxyId"
                            )
                        }
                        startTimerServiceIfNeeded()
                        if (TestLog.verboseDiagnosticsEnabled) {
                            Timber.tag("TestTag").i(
                                "SignalRService.performPostRegistration.afterStartTimerService proxyId=$proxyId"
                            )
                        }
                        Timber.tag("SignalRService").i("performPostRegistrationIfNeeded: started TimerService")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        TestLog.e(e, "SignalRService.performPostRegistration.startTimerService.error proxyId=$proxyId message=${e.message}")
                        Timber.tag("SignalRService").e(e, "performPostRegistrationIfNeeded: startTimerServiceIfNeeded failed")
                    }
                } finally {
                    if (TestLog.verboseDiagnosticsEnabled) {
                        Timber.tag("TestTag").i(
                            "SignalRService.performPostRegistration.finally runId=$runId force=$force proxyId=$proxyId state=${connectionManager.state.value} currentProxy=${currentProxyId()}"
                        )
                    }
                }
            }

            postRegistrationJob = job
            // The job field and in-progress flag are cleared only if this run is still the newest
            // and still owns the field, so a late completion of an older job never releases
            // ownership held by a newer one.
            job.invokeOnCompletion { cause ->
                synchronized(postRegistrationJobLock) {
                    if (postRegistrationRunId.get() == runId && postRegistrationJob === job) {
                        postRegistrationJob = null
                        postRegistrationInProgress.set(false)
                    }
                }
                if (TestLog.verboseDiagnosticsEnabled) {
                    Timber.tag("TestTag").i(
                        "SignalRService.performPostRegistration.completed runId=$runId cancelled=${job.isCancelled} cause=${cause?.javaClass?.simpleName}"
                    )
                }
            }
            job
        }
        // Starting outside the lock keeps the lock from being held while the coroutine begins its
        // work.
        registrationJob.start()
    }

}
