package com.dalbedex.android_tv.client.services.singletones

import android.os.SystemClock
import com.dalbedex.android_tv.client.enumerations.PlaybackSource
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.singletones.connectionManager.CancellableSignalRInvocation
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.machineManager.MachineManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.observers.UpdatePlaylistDataDynamicEvent
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import microsoft.aspnet.signalr.client.ConnectionState
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class SignalRService private constructor() {

    lateinit var scope: CoroutineScope

    private var androidGroupRefreshJob: Job? = null
    private val androidGroupRefreshRunId = AtomicInteger()

    private val lastPostRegistrationProxyId = AtomicInteger(-1)
    private val lastAndroidGroupRegistrationAtMs = AtomicLong(0L)
    private val androidGroupRefreshInProgress = AtomicBoolean(false)
    private lateinit var connectionManager: ConnectionManager

    // Per-connection / handshake scoped group registration refresh, throttled to once a minute unless forced.
    private fun refreshAndroidGroupRegistrationIfDue(reason: String, force: Boolean = false) {
        val registrationSession = connectionManager.getSession()
        val proxyId = registrationSession?.proxyId ?: -1
        // Nothing is sent unless the connection is Connected and the session is the current one;
        // proxyId falls back to -1 only for the log.
        if (connectionManager.state.value != ConnectionState.Connected || registrationSession == null || !connectionManager.isCurrent(registrationSession)) {
            Timber.tag(TAG).i("refreshAndroidGroupRegistrationIfDue: skipped. reason=%s, force=%s, state=%s, proxyId=%s", reason, force, connectionManager.state.value, proxyId)
            return
        }

        // Tie Android group registration to the current SignalR handshake:
        // a proxyId that has not been registered yet needs the full post-registration.
        if (lastPostRegistrationProxyId.get() != proxyId) {
            Timber.tag(TAG).w("refreshAndroidGroupRegistrationIfDue: proxyId=%s is not registered -> running post-registration. reason=%s", proxyId, reason)
            performPostRegistrationIfNeeded(force = false)
            return
        }

        val last = lastAndroidGroupRegistrationAtMs.get()
        val elapsed = SystemClock.elapsedRealtime() - last
        // A zero timestamp means never registered or reset, so it never throttles. Example: last
        // registration at 100_000 ms and now 130_000 ms gives elapsed 30_000, which is under
        // 60_000 and skipped unless forced.
        if (!force && last > 0L && elapsed < 60_000L) {
            Timber.tag(TAG).i("refreshAndroidGroupRegistrationIfDue: skipped. reason=%s, elapsedMs=%s", reason, elapsed)
            return
        }

        // Only one refresh may be in flight; a concurrent caller returns without queuing.
        if (!androidGroupRefreshInProgress.compareAndSet(false, true)) {
            Timber.tag(TAG).i("refreshAndroidGroupRegistrationIfDue: refresh already in progress. reason=%s", reason)
            return
        }
        // Each launch takes a new run id; the coroutine checks it before invoking, inside the
        // invoke predicate, and after the ACK, so a newer refresh makes an older run drop its
        // result instead of recording it.
        val refreshRunId = androidGroupRefreshRunId.incrementAndGet()
        androidGroupRefreshJob = scope.launch {
            var registerResult: CancellableSignalRInvocation? = null
            try {
                val machine = MachineManager.getMachineData()
                coroutineContext.ensureActive()
                if (machine == null) {
                    Timber.tag(TAG).w("refreshAndroidGroupRegistrationIfDue: no saved machine -> skipping")
                    return@launch
                }
                // The session captured at entry is checked again after loading machine data,
                // because the connection may have been replaced or dropped while that call ran.
                if (androidGroupRefreshRunId.get() != refreshRunId || !connectionManager.isCurrent(registrationSession) || connectionManager.state.value != ConnectionState.Connected) {
                    Timber.tag(TAG).w("refreshAndroidGroupRegistrationIfDue: stale before invoke. expected=%s, actual=%s, state=%s", proxyId, currentProxyId(), connectionManager.state.value)
                    return@launch
                }

                Timber.tag(TAG).i("refreshAndroidGroupRegistrationIfDue: reaffirming Android group. reason=%s, force=%s, proxyId=%s", reason, force, proxyId)
                registerResult = try {
                    // The predicate is evaluated by the registration call, so a refresh superseded
                    // mid-invoke can be abandoned without touching shared state.
                    registerMachineAllTime(machine, runSideEffects = false, registrationSession) {
                        androidGroupRefreshRunId.get() == refreshRunId
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "refreshAndroidGroupRegistrationIfDue: invoke failed")
                    null
                }

                // A null result means the invoke threw; a reconnect with reset registration is
                // scheduled, but only if this run and session are still current, so a stale run
                // never tears down a newer connection.
                if (registerResult == null) {
                    if (androidGroupRefreshRunId.get() == refreshRunId && connectionManager.isCurrent(registrationSession)) {
                        scheduleReconnect("refreshAndroidGroupRegistrationIfDue-result-null-$reason", forceRecreate = true, resetRegistration = true)
                    }
                    return@launch
                }

                try {
                    // The server ACK is awaited for at most 8 seconds; a timeout is treated like
                    // any other failure.
                    registerResult.await(8_000L)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "refreshAndroidGroupRegistrationIfDue: registration refresh failed/timed out")
                    if (androidGroupRefreshRunId.get() == refreshRunId && connectionManager.isCurrent(registrationSession)) {
                        // Clearing the registered proxy id and timestamp makes the next refresh
                        // run the full post-registration instead of being throttled.
                        lastPostRegistrationProxyId.set(-1)
                        lastAndroidGroupRegistrationAtMs.set(0L)
                        scheduleReconnect("refreshAndroidGroupRegistrationIfDue-result-error-$reason", forceRecreate = true, resetRegistration = true)
                    }
                    return@launch
                }

                // Re-check the run and session after the ACK before recording the registration.
                coroutineContext.ensureActive()
                // The ACK can arrive after the handshake changed; recording it then would mark a
                // new proxyId as registered when it never was.
                if (androidGroupRefreshRunId.get() != refreshRunId || !connectionManager.isCurrent(registrationSession) || connectionManager.state.value != ConnectionState.Connected) {
                    Timber.tag(TAG).w("refreshAndroidGroupRegistrationIfDue: ACK for stale proxy. expected=%s, actual=%s, state=%s", proxyId, currentProxyId(), connectionManager.state.value)
                    return@launch
                }
                // The proxy id and timestamp are written together only on a confirmed ACK; the
                // throttle below relies on both.
                lastPostRegistrationProxyId.set(proxyId)
                lastAndroidGroupRegistrationAtMs.set(SystemClock.elapsedRealtime())
                ensurePingLoop(registrationSession, "group-refresh-success")
                Timber.tag(TAG).i("refreshAndroidGroupRegistrationIfDue: success. reason=%s, proxyId=%s", reason, proxyId)
            } finally {
                // Only the run that still owns the latest id clears the in-progress flag and the
                // job reference; an older run finishing late must not release the guard while a
                // newer run is active.
                if (androidGroupRefreshRunId.get() == refreshRunId) {
                    androidGroupRefreshInProgress.set(false)
                    androidGroupRefreshJob = null
                }
            }
        }
    }

    @Suppress("DEPRICATION")
    private fun removeFolderIfPlaylistNotInSchedule(previousPlaylistId: Int?, previousPlaylistTitle: String?){
        // The playlist folder is kept while any schedule still references the playlist, so only
        // unscheduled playlists lose their files.
        val isPlaylistBeingInSchedules = UnitOfWork().schedulesRepository.hasPlaylistInSchedules(previousPlaylistId)
        if(!isPlaylistBeingInSchedules) {
            removeFolderWithFiles(previousPlaylistTitle)
        }
    }

    /**
     * Status is reset to Waiting only when neither a schedule nor a manual or delayed start is
     * driving playback; both current and previous status are overwritten.
     */
    private fun handleScreenStatusWhenScheduleNotPlaying(){
        // Schedule, manuel ya da gecikmeli başlatma oynatılıyorsa durumu düşürme
        val isPlaylistPlaying = shouldKeepScheduleOrManualPlayback()
        if(!isPlaylistPlaying){
            SharedPreferencesManager.saveScreenContentStatus(ScreenContentStatus.Waiting)
            SharedPreferencesManager.savePreviousScreenContentStatus(ScreenContentStatus.Waiting)
        }
    }

    /**
     * A schedule-playing flag alone is enough to keep playback, whatever the stored playback
     * source is.
     */
    private fun shouldKeepScheduleOrManualPlayback(): Boolean {
        val playbackSource = SharedPreferencesManager.getPlaybackSource()
        val shouldKeep = SharedPreferencesManager.getIsSchedulePlaying() ||
            playbackSource == PlaybackSource.ManualStart || 
            playbackSource == PlaybackSource.DelayedStart
        if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i("SignalRService.shouldKeepScheduleOrManualPlayback source=$playbackSource result=$shouldKeep")
        }
        return shouldKeep
    }

    /**
     * The stored playing playlist is replaced only when the incoming id equals the playing id; two
     * null ids also count as unchanged, but a null assigned playlist blocks the update.
     */
    private fun postPlaylistUpdateIfPlaying(newPlaylistId: Int?, playingPlaylistId: Int?, assignedPlaylist: Playlist?) {
        val isPlaylistUnchanged = (newPlaylistId == playingPlaylistId)
        val isPlaying = SharedPreferencesManager.getScreenContentStatus() == ScreenContentStatus.Playing
        if (isPlaying && isPlaylistUnchanged && assignedPlaylist != null) {
            // Mevcut oynat\u0131lan playlist\u2019i g\u00fcncelle ve UI\u2019yi yenile
            SharedPreferencesManager.savePlayingPlaylist(assignedPlaylist)
            EventBus.getDefault().post(UpdatePlaylistDataDynamicEvent())
        } else if (TestLog.verboseDiagnosticsEnabled) {
            Timber.tag("TestTag").i(
                "SignalRService.postPlaylistUpdateIfPlaying skipped newPlaylistId=$newPlaylistId " +
                    "playingPlaylistId=$playingPlaylistId isPlaylistUnchanged=$isPlaylistUnchanged isPlaying=$isPlaying"
            )
        }
    }

    /**
     * Non-Playing screens are left alone; scheduled playback is delegated and normal playback is
     * updated only for a matching id.
     */
    private fun refreshCurrentPlaybackAfterPlaylistUpdate(updatedPlaylist: Playlist) {
        // Sadece Playing durumunda işle
        val status = SharedPreferencesManager.getScreenContentStatus()
        val isPlaying = status == ScreenContentStatus.Playing
        val isScheduled = SharedPreferencesManager.getIsSchedulePlaying()
        val playingPlaylist = SharedPreferencesManager.getPlayingPlaylist()
        val playingPlaylistId = playingPlaylist?.id

        Timber.tag(TAG).i(
            "refreshCurrentPlaybackAfterPlaylistUpdate(): updatedPlaylistId=%s, status=%s, isPlaying=%s, isSchedulePlaying=%s, playingPlaylistId=%s, updatedItems=%s",
            updatedPlaylist.id,
            status,
            isPlaying,
            isScheduled,
            playingPlaylistId,
            playlistItemsLog(updatedPlaylist),
        )

        if (!isPlaying) {
            Timber.tag(TAG).i("refreshCurrentPlaybackAfterPlaylistUpdate(): skipped because screen is not Playing")
            return
        }

        if (isScheduled) {
            refreshCurrentScheduledPlaybackAfterPlaylistUpdate(updatedPlaylist)
        } else {
            // Normal (schedule olmayan) oynatmada oynanan ID güncellenenle eşleşmeli
            val updatedId = updatedPlaylist.id
            // A null playing id never matches, so an update cannot start playback on a screen with
            // no stored playlist.
            if (playingPlaylistId == null || playingPlaylistId != updatedId) {
                Timber.tag(TAG).i(
                    "refreshCurrentPlaybackAfterPlaylistUpdate(): normal playlist skipped, updatedPlaylistId=%s, playingPlaylistId=%s",
                    updatedPlaylist.id,
                    playingPlaylistId,
                )
                return
            }
            // Oynatılan playlist'in güncel halini kaydet ve UI'yi yenile
            SharedPreferencesManager.savePlayingPlaylist(updatedPlaylist)
            Timber.tag(TAG).i(
                "refreshCurrentPlaybackAfterPlaylistUpdate(): normal playlist refreshed, playlistId=%s, items=%s",
                updatedPlaylist.id,
                playlistItemsLog(updatedPlaylist),
            )
            // The event is posted after saving, so listeners read the updated playlist.
            EventBus.getDefault().post(UpdatePlaylistDataDynamicEvent())
        }
    }

}
