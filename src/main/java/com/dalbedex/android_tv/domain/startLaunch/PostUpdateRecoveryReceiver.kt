/*
 * Relaunches the app after its own package is replaced. On the package-replaced broadcast it opens
 * a session in PostUpdateRecoveryLog and asks the watchdog service to start. It then arms three
 * delayed launch retries and one verification alarm, and launches OriginActivity at once. Every
 * step is appended to the session log. When OriginActivity stays resumed long enough, it calls
 * confirmStableActivityResume, which marks the session confirmed and cancels the alarms. If the
 * verification alarm fires while a session is still pending, one final launch is made.
 */
package com.dalbedex.android_tv.domain.startLaunch

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.dalbedex.android_tv.presentation.EyeOfSauronService
import com.dalbedex.android_tv.presentation.origin.OriginActivity

class PostUpdateRecoveryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context ends handling silently before any action is looked at.
        val appContext = context?.applicationContext ?: return
        // Any other action, including a null intent, matches no branch and does nothing.
        when (intent?.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> startRecovery(appContext)
            ACTION_VERIFY_RECOVERY -> verifyRecovery(appContext)
        }
    }

    /**
     * Order matters here. A previous pending session is logged as superseded and its alarms are
     * cancelled before the new session starts, so no alarm from the earlier run is left armed.
     * Retries and verification are scheduled before the immediate launch, so they are in place
     * whatever that launch does.
     */
    private fun startRecovery(context: Context) {
        PostUpdateRecoveryLog.pendingSession(context)?.let { previous ->
                    PostUpdateRecoveryLog.append(
                        context,
                        previous,
                        "RECOVERY_SESSION_SUPERSEDED",
                        "newPackageReplacementReceived=true"
                    )
                }
        cancelScheduledRecovery(context)
        // startSession records the new session in the log, and every later alarm and launch
        // carries its id.
        val session = PostUpdateRecoveryLog.startSession(context)
        requestWatchdogStart(context, session)
        scheduleActivityRetries(context, session)
        scheduleRecoveryVerification(context, session)
        requestImmediateLaunch(context, session)
    }

    private fun requestWatchdogStart(
        context: Context,
        session: PostUpdateRecoverySession
    ) {
        // requestStart returns a Result, and both outcomes are only logged. A failed watchdog
        // request does not stop the launch steps that follow.
        EyeOfSauronService.requestStart(
            context = context,
            source = SOURCE_PACKAGE_REPLACED_RECEIVER
        ).fold(
            onSuccess = {
                PostUpdateRecoveryLog.append(
                    context,
                    session,
                    event = "WATCHDOG_START_REQUESTED",
                    details = "source=$SOURCE_PACKAGE_REPLACED_RECEIVER"
                )
            },
            onFailure = { error ->
                PostUpdateRecoveryLog.append(
                    context,
                    session,
                    event = "WATCHDOG_START_REQUEST_FAILED",
                    details = "source=$SOURCE_PACKAGE_REPLACED_RECEIVER " +
                        "error=${error.javaClass.simpleName}:${error.message}"
                )
            }
        )
    }

    /**
     * Runs when the verification alarm fires. It looks up whatever session the log holds as
     * pending, not the id carried in the alarm's extra. With no pending session it returns without
     * launching.
     */
    private fun verifyRecovery(context: Context) {
        val session = PostUpdateRecoveryLog.pendingSession(context) ?: return
        val elapsed = elapsedSincePackageReplacement(session)
        PostUpdateRecoveryLog.append(
            context,
            session,
            event = "RELAUNCH_NOT_CONFIRMED",
            details = "elapsedSincePackageReplacementMs=$elapsed finalLaunchRequested=true"
        )
        // Attempt 4 follows the retries numbered 1 to 3, so the attempt extra tells the activity
        // which stage launched it.
        requestActivityLaunch(
            context = context,
            session = session,
            attempt = FINAL_ATTEMPT,
            source = SOURCE_VERIFICATION_TIMEOUT
        )
    }

    private fun requestImmediateLaunch(
        context: Context,
        session: PostUpdateRecoverySession
    ) {
        requestActivityLaunch(
            context = context,
            session = session,
            attempt = IMMEDIATE_ATTEMPT,
            source = SOURCE_PACKAGE_REPLACED_RECEIVER
        )
    }

    /**
     * Starts OriginActivity directly from the application context; the NEW_TASK flag in the built
     * intent allows a launch from outside an activity.
     */
    private fun requestActivityLaunch(
        context: Context,
        session: PostUpdateRecoverySession,
        attempt: Int,
        source: String
    ) {
        val intent = buildRecoveryLaunchIntent(context, session, attempt, source)
        // runCatching turns a thrown launch error into a logged failure instead of crashing the
        // receiver. The success entry records only that the request was made.
        runCatching { context.startActivity(intent) }
            .onSuccess {
                PostUpdateRecoveryLog.append(
                    context,
                    session,
                    event = "ACTIVITY_LAUNCH_REQUESTED",
                    details = "attempt=$attempt source=$source component=${intent.component}"
                )
            }
            .onFailure { error ->
                PostUpdateRecoveryLog.append(
                    context,
                    session,
                    event = "ACTIVITY_LAUNCH_REQUEST_FAILED",
                    details = "attempt=$attempt source=$source " +
                        "error=${error.javaClass.simpleName}:${error.message}"
                )
            }
    }

    private fun scheduleActivityRetries(
        context: Context,
        session: PostUpdateRecoverySession
    ) {
        // Attempts are numbered from 1, so delays of 5 s, 20 s and 60 s become attempts 1, 2 and 3
        // with request codes 62201, 62202 and 62203.
        RETRY_DELAYS_MS.forEachIndexed { index, delayMs ->
            val attempt = index + 1
            // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent with the same
            // request code and intent, so the new session's id and attempt replace older ones.
            val pendingIntent = PendingIntent.getActivity(
                context,
                activityRequestCode(attempt),
                buildRecoveryLaunchIntent(context, session, attempt, SOURCE_ALARM_RETRY),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            scheduleAlarm(
                context = context,
                session = session,
                pendingIntent = pendingIntent,
                delayMs = delayMs,
                event = "ACTIVITY_RETRY_SCHEDULED",
                details = "attempt=$attempt source=$SOURCE_ALARM_RETRY"
            )
        }
    }

    private fun scheduleRecoveryVerification(
        context: Context,
        session: PostUpdateRecoverySession
    ) {
        val intent = Intent(context, PostUpdateRecoveryReceiver::class.java).apply {
            action = ACTION_VERIFY_RECOVERY
            putExtra(EXTRA_RECOVERY_SESSION_ID, session.id)
        }
        // The fixed request code means only one verification PendingIntent exists at a time.
        // Setting the alarm again with it replaces the earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            VERIFICATION_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        scheduleAlarm(
            context = context,
            session = session,
            pendingIntent = pendingIntent,
            delayMs = VERIFICATION_DELAY_MS,
            event = "RECOVERY_VERIFICATION_SCHEDULED",
            details = "source=$SOURCE_VERIFICATION_TIMEOUT"
        )
    }

    /**
     * Schedules a wake-up alarm on the elapsed-realtime clock, so wall-clock changes do not shift
     * it, and logs which mode was used. An exact alarm is tried first. On Android 12 and later
     * without exact-alarm permission, or when the exact call throws SecurityException, an inexact
     * while-idle alarm is used instead. Other failures are logged, not thrown.
     */
    private fun scheduleAlarm(
        context: Context,
        session: PostUpdateRecoverySession,
        pendingIntent: PendingIntent,
        delayMs: Long,
        event: String,
        details: String
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Example: with elapsedRealtime at 1,000,000 ms and a delay of 20,000 ms, the alarm
        // triggers at 1,020,000 ms.
        val triggerAtMillis = SystemClock.elapsedRealtime() + delayMs
        var mode: String? = "exact-and-allow-while-idle"
        try {
            // canScheduleExactAlarms exists only from API 31, so the short-circuiting version
            // check must come first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !alarmManager.canScheduleExactAlarms()
            ) {
                mode = "inexact-and-allow-while-idle"
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
            }
            PostUpdateRecoveryLog.append(
                context,
                session,
                event,
                "$details delayMs=$delayMs mode=$mode"
            )
        } catch (exactFailure: SecurityException) {
            // Exact alarm was refused; retry with an inexact alarm.
            runCatching {
                // mode is a captured var, so the success entry written below reports the fallback
                // mode.
                mode = "inexact-security-fallback"
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
            }.onSuccess {
                PostUpdateRecoveryLog.append(
                    context,
                    session,
                    event,
                    "$details delayMs=$delayMs mode=$mode"
                )
            }.onFailure { fallbackFailure ->
                PostUpdateRecoveryLog.append(
                    context,
                    session,
                    event = "RECOVERY_ALARM_SCHEDULE_FAILED",
                    details = "$details delayMs=$delayMs " +
                        "exactError=${exactFailure.javaClass.simpleName}:${exactFailure.message} " +
                        "fallbackError=${fallbackFailure.javaClass.simpleName}:" +
                        fallbackFailure.message
                )
            }
        } catch (error: Exception) {
            // Failures other than SecurityException are logged without any fallback attempt.
            PostUpdateRecoveryLog.append(
                context,
                session,
                event = "RECOVERY_ALARM_SCHEDULE_FAILED",
                details = "$details delayMs=$delayMs " +
                    "error=${error.javaClass.simpleName}:${error.message}"
            )
        }
    }

    companion object {
        /**
         * Public keys for the extras on recovery launch intents; recordActivityResumeCandidate and
         * confirmStableActivityResume read them back.
         */
        const val EXTRA_RECOVERY_SESSION_ID =
            "com.dalbedex.android_tv.extra.POST_UPDATE_RECOVERY_SESSION_ID"
        const val EXTRA_RECOVERY_ATTEMPT =
            "com.dalbedex.android_tv.extra.POST_UPDATE_RECOVERY_ATTEMPT"
        const val EXTRA_RECOVERY_SOURCE =
            "com.dalbedex.android_tv.extra.POST_UPDATE_RECOVERY_SOURCE"

        /**
         * The action is part of PendingIntent identity, so cancelScheduledRecovery must use this
         * same action to find the retry alarms.
         */
        private const val ACTION_POST_UPDATE_LAUNCH =
            "com.dalbedex.android_tv.action.POST_UPDATE_LAUNCH"
        private const val ACTION_VERIFY_RECOVERY =
            "com.dalbedex.android_tv.action.VERIFY_POST_UPDATE_RECOVERY"
        /**
         * Attempt numbers are 0 for the immediate launch, 1 to 3 for the retries and 4 for the
         * verification-time launch. An attempt of -1 in the logs means the intent carried no
         * attempt extra.
         */
        private const val IMMEDIATE_ATTEMPT = 0
        private const val FINAL_ATTEMPT = 4
        /**
         * Retry request codes are this base plus the attempt number, giving 62201 to 62203.
         */
        private const val ACTIVITY_REQUEST_CODE_BASE = 62200
        private const val VERIFICATION_REQUEST_CODE = 62299
        /**
         * Each entry becomes one retry. The cancel loop iterates the same array, so scheduling and
         * cancelling stay in step. The last delay, 60 s, is below the 90 s verification delay, so
         * every retry fires before the final check.
         */
        private val RETRY_DELAYS_MS = longArrayOf(5_000, 20_000, 60_000)
        private const val VERIFICATION_DELAY_MS = 90_000L
        /**
         * How long OriginActivity must stay resumed to count as a confirmed relaunch. It is
         * exposed through activityStabilityWindowMs and recorded in the confirmation details.
         */
        private const val ACTIVITY_STABILITY_WINDOW_MS = 5_000L
        private const val SOURCE_PACKAGE_REPLACED_RECEIVER =
            "package-replaced-receiver"
        private const val SOURCE_ALARM_RETRY = "alarm-activity-retry"
        private const val SOURCE_VERIFICATION_TIMEOUT = "verification-timeout"

        fun activityStabilityWindowMs(): Long = ACTIVITY_STABILITY_WINDOW_MS

        /**
         * True while the log holds a pending session.
         */
        fun isRecoveryPending(context: Context): Boolean =
            PostUpdateRecoveryLog.pendingSession(context) != null

        /**
         * Logs a resume of OriginActivity against the pending session and returns true. With no
         * pending session it logs nothing and returns false. Missing extras are logged as an empty
         * id, attempt -1 and source external-or-system, which marks a launch not made by this
         * receiver.
         */
        fun recordActivityResumeCandidate(context: Context, intent: Intent?): Boolean {
            val session = PostUpdateRecoveryLog.pendingSession(context) ?: return false
            val sessionId = intent?.getStringExtra(EXTRA_RECOVERY_SESSION_ID).orEmpty()
            val attempt = intent?.getIntExtra(EXTRA_RECOVERY_ATTEMPT, -1) ?: -1
            val source = intent?.getStringExtra(EXTRA_RECOVERY_SOURCE).orEmpty()
            PostUpdateRecoveryLog.append(
                context,
                session,
                event = "ACTIVITY_RESUMED_CANDIDATE",
                details = "intentSessionId=$sessionId attempt=$attempt source=" +
                    source.ifBlank { "external-or-system" } +
                    " elapsedSincePackageReplacementMs=" +
                    elapsedSincePackageReplacement(session)
            )
            return true
        }

        /**
         * appendPending writes to whichever session is pending; it records that the activity
         * paused before the stability window ended.
         */
        fun recordActivityResumeInterrupted(context: Context) {
            PostUpdateRecoveryLog.appendPending(
                context = context,
                event = "ACTIVITY_RESUME_CONFIRMATION_INTERRUPTED",
                details = "activityPausedBeforeStabilityWindow=true"
            )
        }

        /**
         * Ends recovery. With a pending session it marks the relaunch confirmed, cancels all retry
         * and verification alarms and logs that. With none it returns without cancelling anything.
         */
        fun confirmStableActivityResume(context: Context, intent: Intent?) {
            val session = PostUpdateRecoveryLog.pendingSession(context) ?: return
            val attempt = intent?.getIntExtra(EXTRA_RECOVERY_ATTEMPT, -1) ?: -1
            val source = intent?.getStringExtra(EXTRA_RECOVERY_SOURCE).orEmpty()
                .ifBlank { "external-or-system" }
            PostUpdateRecoveryLog.markRelaunchConfirmed(
                context = context,
                session = session,
                details = "activity=OriginActivity stabilityWindowMs=$ACTIVITY_STABILITY_WINDOW_MS " +
                    "attempt=$attempt source=$source " +
                    "elapsedSincePackageReplacementMs=" +
                    elapsedSincePackageReplacement(session)
            )

            val appContext = context.applicationContext
            // Cancelling here stops later retries from launching the activity again once it is
            // already up.
            cancelScheduledRecovery(appContext)
            PostUpdateRecoveryLog.append(
                context,
                session,
                event = "RECOVERY_ALARMS_CANCELLED",
                details = "reason=relaunch-confirmed"
            )
        }

        /**
         * Builds the launch intent used by the immediate, alarm and final attempts. SINGLE_TOP
         * with CLEAR_TOP brings an existing OriginActivity to the top, clears the activities above
         * it and delivers the intent to it instead of creating another instance. NEW_TASK permits
         * starting it from a receiver or PendingIntent.
         */
        fun buildRecoveryLaunchIntent(
            context: Context,
            session: PostUpdateRecoverySession,
            attempt: Int,
            source: String
        ): Intent =
            Intent(context, OriginActivity::class.java).apply {
                action = ACTION_POST_UPDATE_LAUNCH
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                putExtra(EXTRA_RECOVERY_SESSION_ID, session.id)
                putExtra(EXTRA_RECOVERY_ATTEMPT, attempt)
                putExtra(EXTRA_RECOVERY_SOURCE, source)
            }

        /**
         * Rebuilds the intents without extras. PendingIntent matching ignores extras and compares
         * action, component and request code, so these lookups find the alarms set with session
         * data. FLAG_NO_CREATE returns null when no match exists, so nothing happens if nothing
         * was scheduled.
         */
        fun cancelScheduledRecovery(context: Context) {
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            RETRY_DELAYS_MS.indices.forEach { index ->
                val requestCode = activityRequestCode(index + 1)
                val activityIntent = Intent(context, OriginActivity::class.java).apply {
                    action = ACTION_POST_UPDATE_LAUNCH
                }
                PendingIntent.getActivity(
                    context,
                    requestCode,
                    activityIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
                )?.also { pendingIntent ->
                    alarmManager.cancel(pendingIntent)
                    // The PendingIntent itself is cancelled as well as its alarm, so a later
                    // FLAG_NO_CREATE lookup returns null.
                    pendingIntent.cancel()
                }
            }
            val verifyIntent = Intent(context, PostUpdateRecoveryReceiver::class.java).apply {
                action = ACTION_VERIFY_RECOVERY
            }
            PendingIntent.getBroadcast(
                context,
                VERIFICATION_REQUEST_CODE,
                verifyIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
            )?.also { pendingIntent ->
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        }

        private fun activityRequestCode(attempt: Int): Int =
            ACTIVITY_REQUEST_CODE_BASE + attempt

        /**
         * Returns -1 when the replacement time is zero or negative. Otherwise it returns
         * wall-clock time elapsed since then, floored at 0 in case the clock moved backwards.
         * Example: replaced at 1,000,000 with now at 1,045,000 gives 45,000.
         */
        private fun elapsedSincePackageReplacement(
            session: PostUpdateRecoverySession
        ): Long =
            if (session.packageReplacedAtEpochMs <= 0) {
                -1
            } else {
                (System.currentTimeMillis() - session.packageReplacedAtEpochMs)
                    .coerceAtLeast(0)
            }
    }
}
