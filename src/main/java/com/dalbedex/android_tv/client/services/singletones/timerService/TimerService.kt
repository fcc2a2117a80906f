/*
 * A foreground Android service that, once started with a JSON "screenFrames" extra, runs a
 * coroutine loop which every `interval` milliseconds (5000 by default) posts a SnapshotEvent and
 * gathers playback, schedule and playlist state from SharedPreferencesManager, the file loader and
 * the schedules repository. It stamps those values onto each screen of the saved frames container
 * and sends the result to the server. A countdown of remaining app time lives in initialDuration
 * and drops by one interval per tick, with a progress percentage measured against the stored
 * "Duration". Preference changes arrive through onValueChanged and can force an extra tick or tear
 * the service down, and teardown restarts the service with the saved frames unless "stopService"
 * reads true.
 */
package com.dalbedex.android_tv.client.services.singletones.timerService

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.ServerInteractionProvider
import com.dalbedex.android_tv.client.services.singletones.SignalRService
import com.dalbedex.android_tv.client.services.singletones.playlistManager.PlaylistItemsManager
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.data.convertors.DurationConverter
import com.dalbedex.android_tv.diagnostics.TestLog
import com.dalbedex.android_tv.observers.SnapshotEvent
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import com.dalbedex.android_tv.realTimeInteraction.receivedDataModels.ScreenFramesContainer
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.koin.mp.KoinPlatformTools
import org.threeten.bp.Duration
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import timber.log.Timber

/**
 * `TimerService` is a background service that performs periodic tasks,
 * such as reading the current schedule and sending screen status to the server.
 * need to save frames in SharedPreferencesManager - "screenFrames"
 * need to update Playlist schedule in SharedPreferencesManager - "SchedulePlayList"
 * need to save Duration in SharedPreferencesManager - "Duration"
 */
class TimerService : Service(), SharedPreferencesManager.ValueChangeListener {

    /**
     * Created in onCreate and cancelled in destroyTimerService; once cancelled, the loop and any
     * timerTick launches stop running.
     */
    private lateinit var serviceScope: CoroutineScope
    private val signalRService: SignalRService by lazy { KoinPlatformTools.defaultContext().get().get<SignalRService>() }
    private val fileLoader: FileLoader by lazy { KoinPlatformTools.defaultContext().get().get<FileLoader>() }
    /**
     * Acts as a gate, because ticks run only while it is non-null; the payload itself is rebuilt
     * on each tick from the saved "screenFrames" preference, not from this object.
     */
    private var data: ScreenFramesContainer? = null
    /**
     * Used both as the loop delay and as the amount subtracted from the countdown on each tick,
     * which keeps the displayed time left in step with real time.
     */
    private var interval: Long = DEFAULT_SNAPSHOT_DELAY
    /**
     * Remaining app time as "HH:mm:ss"; null means the next playing tick reloads it from
     * "Duration".
     */
    private var initialDuration: String? = null
    private var stopService = false
    /**
     * Kept so a repeated onStartCommand cancels the previous loop before launching a new one,
     * leaving a single loop running.
     */
    private var tickJob: Job? = null

    companion object {
        private var TAG = TimerService::class.java.simpleName
        private const val DEFAULT_SNAPSHOT_DELAY: Long = 5000
        /**
         * Moved to five seconds past the send time after each report, and updated only on the path
         * that reaches the send.
         */
        var lastTimeTimerServiceAlive: LocalDateTime = LocalDateTime.now()
        private const val NOTIFICATION_ID = 10002
    }

    override fun onCreate() {
        super.onCreate()
        // The IO dispatcher suits ticks, which do preference reads, Gson parsing, a repository
        // query and a network send.
        serviceScope = CoroutineScope(Dispatchers.IO)
        // The same three keys must be passed to removeValuesChangeListener in destroyTimerService,
        // or this instance keeps receiving callbacks.
        SharedPreferencesManager.trackValuesChanges(
            arrayOf("Duration", "stopService", "playing_playlist_title"),
            this
        )
    }

    private fun createNotification(): Notification {
        val channelId = "timer_channel"
        val channelName = "Timer Service Channel"

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        val notificationIntent = Intent(this, OriginActivity::class.java)
        // Android 12 and later require an explicit mutability flag on PendingIntents.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Timer Service")
            .setContentText("Running")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val intentData = intent?.getStringExtra("screenFrames")
        // With no frames the method returns before startForeground and before the loop starts, so
        // nothing is reported; START_REDELIVER_INTENT asks the system to redeliver the last intent
        // if the process is killed.
        if (intentData.isNullOrEmpty()) {
            Timber.tag(TAG).e("onStartCommand() No screenFrames data found in intent")
            return START_REDELIVER_INTENT
        }
        data = Gson().fromJson<ScreenFramesContainer>(intentData, object : TypeToken<ScreenFramesContainer>() {}.type)
        // Persisting the raw JSON lets each tick and the self-restart in destroyTimerService read
        // the frames without this intent.
        SharedPreferencesManager.saveValue("screenFrames", intentData)
        startForeground(NOTIFICATION_ID, createNotification())
        tickJob?.cancel()
        tickJob = serviceScope.launch {
            // Each iteration launches a separate coroutine in timerTick and then waits, so a slow
            // tick does not delay the next one, and ticks may overlap.
            while (isActive) {
                data?.let { timerTick(it) }
                delay(interval)
            }
        }
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyTimerService()
    }

    /**
     * Reached from onDestroy and from onValueChanged when "stopService" turns true. The scope is
     * cancelled first so no further ticks start. Unless the flag reads true, the service is
     * started again with the saved frames; otherwise stopSelf is called.
     */
    private fun destroyTimerService() {
        serviceScope.cancel()
        val intent = Intent(MawiOriginApp.appContext, TimerService::class.java)
        stopService = SharedPreferencesManager.getValue("stopService").toBoolean()
        data = null
        SharedPreferencesManager.removeValuesChangeListener(
            arrayOf("Duration", "stopService", "playing_playlist_title"),
            this
        )
        if (!stopService) {
            val screenFrames = SharedPreferencesManager.getValue("screenFrames")
            intent.putExtra("screenFrames", screenFrames)
            MawiOriginApp.appContext.startService(intent)
        } else {
            stopSelf()
        }
    }

    /**
     * Returns at once and does its work in a new coroutine; the data parameter only triggers the
     * call, and the frames sent are those stored under "screenFrames".
     */
    private fun timerTick(data: ScreenFramesContainer) {
        serviceScope.launch {
            EventBus.getDefault().post(SnapshotEvent())
            
            val value = SharedPreferencesManager.getValue("screenFrames")
            // With no saved frames the tick sends nothing and does not update
            // lastTimeTimerServiceAlive.
            if (value.isEmpty()) return@launch
            var framesContainer: ScreenFramesContainer =
                Gson().fromJson(value, object : TypeToken<ScreenFramesContainer>() {}.type)
            
            // Get all required values
            val assignedPlaylistData = PlaylistItemsManager.getAssignedPlaylistsData()
            val currentStatus = SharedPreferencesManager.getScreenContentStatus()
            val status = fileLoader.reportedContentStatus()
            val mode = SharedPreferencesManager.getScreenContentMode()
            
            // Get PlaylistItemType from SharedPreferencesManager
            val playlistItemType = if (SharedPreferencesManager.getValue("PlaylistItemType")
                    .isNotEmpty()
            ) {
                // An empty "PlaylistItemType" gives 0; otherwise the stored text must parse as an
                // integer.
                SharedPreferencesManager.getValue("PlaylistItemType").toInt()
            } else 0
            
            // Get current playing item title from SharedPreferencesManager
            val currentItemTitle = SharedPreferencesManager.getCurrentPlayingItemTitle()
            
            // Calculate app time left from SharedPreferencesManager duration
            val isPlaying = currentStatus == ScreenContentStatus.Playing ||
                    (currentStatus == ScreenContentStatus.Uploading &&
                            SharedPreferencesManager.getPreviousScreenContentStatus() == ScreenContentStatus.Playing)

            // Uploading counts as playing when the previous status was Playing, so an upload
            // during playback keeps the countdown running instead of resetting it to 00:00:00.
            val (appTimeLeftString, appTimeLeftPercentage) = calculateAppTimeLeft(isPlaying)
            // The schedule is parsed from its stored JSON, and an empty value gives null, which
            // leaves scheduleId null below.
            val schedule = SharedPreferencesManager.getValue("SchedulePlayList").let {
                if (it.isEmpty()) null else
                    Gson().fromJson<Schedule>(it, object : TypeToken<Schedule>() {}.type)
            }

            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "TimerService.timerTick scheduleFromPrefs=${TestLog.scheduleSummary(schedule)} " +
                            "assigned=${TestLog.playlistSummary(assignedPlaylistData)} status=$status mode=$mode currentItem=$currentItemTitle"
                )
            }
            
            // Get isSplashEnabled from SharedPreferencesManager

            val isSplashEnabled = SharedPreferencesManager
                .getValue("isSplashEnabled")
                .let { if (it.isNullOrEmpty()) false else it.toBoolean() }

            // Get showImageInSnapshot flag from SharedPreferencesManager. When disabled, we DO NOT send image/snapshot.
            val showImageInSnapshot = SharedPreferencesManager.getValue("showImageInSnapshot")
            // An empty or absent flag sends the image. Otherwise only the text "true", in any
            // letter case, sends it, so "false" or any other text suppresses it.
            val shouldSendSnapshotImage = showImageInSnapshot.isNullOrEmpty() || showImageInSnapshot.toBoolean()
            val snapshotImageBase64 =
                if (shouldSendSnapshotImage) com.dalbedex.android_tv.common.SnapshotHolder.getLastImage() else null

            val hasActiveSchedules = UnitOfWork().schedulesRepository.hasActiveSchedules()

            // For example, with no active schedules and an assigned playlist, the id comes from
            // its first playlist item; with active schedules it comes from the stored schedule,
            // which may still be null.
            val playlistId = when {
                hasActiveSchedules -> schedule?.playlist?.id
                assignedPlaylistData != null -> assignedPlaylistData.playlistItems?.firstOrNull()?.playlistId
                else -> null
            }
            val playlistTitle = SharedPreferencesManager.getPlayingPlaylistTitle()

            if (TestLog.verboseDiagnosticsEnabled) {
                Timber.tag("TestTag").i(
                    "TimerService.timerTick reportValues hasActiveSchedules=$hasActiveSchedules " +
                            "scheduleId=${schedule?.id} playlistId=$playlistId playlistTitle=$playlistTitle " +
                            "status=$status mode=$mode appTimeLeft=$appTimeLeftString"
                )
            }
            
            // Update all screens with current values
            framesContainer = framesContainer.copy(
                screens = framesContainer.screens?.map { screen ->
                    screen.copy(
                        isSplashEnabled = isSplashEnabled,

                        screenContentStatus = status,
                        screenContentMode = mode,
                        playlistItemType = playlistItemType,
                        image = snapshotImageBase64,
                        scheduleId = schedule?.id,
                        playlistId = playlistId,
                        playlistTitle = playlistTitle,
                        applicationTitle = currentItemTitle,
                        appPercentProgress = appTimeLeftPercentage,
                        appTimeLeft = appTimeLeftString
                    )
                } ?: emptyList(),
                machineName = SharedPreferencesManager.getValue("locationName")
            )
            // The liveness stamp is set only after the send has been started.
            ServerInteractionProvider.sendNotificationPackageAsync(framesContainer)
            lastTimeTimerServiceAlive = LocalDateTime.now().plusSeconds(5)
        }
    }

    /**
     * Calculate app time left from the "Duration" value in SharedPreferencesManager and return both time string and percentage
     * @param isPlaying If false, the remaining time is reset to "00:00:00"
     * @return Pair of (time left string, percentage)
     */
    private fun calculateAppTimeLeft(isPlaying: Boolean): Pair<String, Int> {
        // "Duration" is loaded only when playing and nothing is cached, so later ticks continue
        // from the previous result. When not playing, "00:00:00" parses to 0 ms, which is below
        // interval, so the next step sets initialDuration back to null and the save below is
        // skipped.
        if (isPlaying && initialDuration == null) {
            initialDuration = SharedPreferencesManager.getValue("Duration")
        } else if (!isPlaying) {
            initialDuration = "00:00:00"
        }
        val appTimeLeftString = initialDuration?.let {
            // Example: with "Duration" of "00:01:00", 60000 ms minus 5000 gives "00:00:55" at 8
            // percent.
            calculateRemainingTimeWithPercentage(it, interval)
        } ?: Pair("00:00:00", 0)
        
        // Save calculated value back to SharedPreferencesManager
        if (initialDuration != null) {
            SharedPreferencesManager.saveValue("AppTimeLeft", appTimeLeftString.first)
            // Re-reading the saved "AppTimeLeft" makes the next tick count down from this tick's
            // result.
            initialDuration = SharedPreferencesManager.getValue("AppTimeLeft")
        }
        
        return appTimeLeftString
    }
    
    /**
     * Calculate remaining time and percentage in one pass
     * @return Pair of (time left string, percentage)
     */
    private fun calculateRemainingTimeWithPercentage(durationString: String, interval: Long): Pair<String, Int> {
        return try {
            if (durationString.isEmpty()) {
                Pair("00:00:00", 0)
            } else {
                // The "HH:mm:ss" pattern limits durations to under 24 hours; other text throws and
                // falls to the catch below.
                val durationMillis = Duration.between(
                    LocalTime.MIN,
                    LocalTime.parse(
                        durationString,
                        DateTimeFormatter.ofPattern("HH:mm:ss") )
                ).toMillis()
                
                // Less than one interval left ends the countdown, and clearing initialDuration
                // makes the next playing tick reload "Duration".
                if (durationMillis < interval) {
                    initialDuration = null
                    Pair("00:00:00", 0)
                } else {
                    val remainingMillis = durationMillis - interval
                    
                    // Calculate percentage in one pass
                    val totalMillis = DurationConverter.stringToDuration(SharedPreferencesManager.getValue("Duration"))
                        .toMillis().coerceAtLeast(durationMillis)
                    // Both values are truncated to whole seconds before subtracting, and toInt
                    // truncates the percentage, so 5 of 60 seconds gives 8.
                    val progressSeconds = totalMillis / 1000 - remainingMillis / 1000
                    val totalSeconds = totalMillis / 1000
                    val percentage =( progressSeconds.toDouble() / totalSeconds * 100 ).toInt()
                    
                    // Format remaining time
                    val timeString = formatDuration(remainingMillis)
                    
                    Pair(timeString, percentage)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The unparsed string comes back unchanged, so calculateAppTimeLeft saves it again and
            // the countdown stays at that value until "Duration" changes.
            Pair(durationString, 0)
        }
    }

    /**
     * Format duration in milliseconds to "HH:mm:ss" string
     */
    private fun formatDuration(duration: Long): String {
        // Hours do not wrap at 24, so 90061000 ms formats as "25:01:01".
        val hours = duration / (1000 * 60 * 60)
        val minutes = (duration % (1000 * 60 * 60)) / (1000 * 60)
        val seconds = (duration % (1000 * 60)) / 1000
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    override fun onValueChanged(key: String, newValue: String) {
        when (key) {
            "Duration" -> {
                // A new non-empty "Duration" value clears the cached countdown and forces an
                // immediate tick, which reloads "Duration".
                if(newValue.isNotEmpty()) {
                    initialDuration = null
                    updateData()
                }
            }
            "stopService" -> {
                // Any value other than "true", in any letter case, leaves the service running.
                if(newValue.toBoolean()) {
                    destroyTimerService()
                }
            }
            "playing_playlist_title" -> {
                // Forces an extra tick so the server receives the new playlist title without
                // waiting for the next loop iteration.
                if(newValue.isNotEmpty()) {
                    data?.let { timerTick(it) }
                }
            }
        }
    }

    /**
     * Runs one tick right away, outside the loop schedule, and only while frames have been
     * received.
     */
    private fun updateData() {
        data?.let { timerTick(it) }
    }
}
