/*
 * Keeps a persistent trail of an app relaunch after a package replacement. startSession records a
 * pending session in private SharedPreferences and logs it. Later callers add events through
 * appendPending or append, and markRelaunchConfirmed logs the confirmation and clears the pending
 * flag. Each event becomes one timestamped line in a file under external app storage, or internal
 * storage when that is unavailable, and is also sent to Timber. Writes are serialized on one lock,
 * and the file rotates to a single previous copy once it reaches 512 KiB.
 */
package com.dalbedex.android_tv.domain.startLaunch

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.os.SystemClock

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import timber.log.Timber

object PostUpdateRecoveryLog {
    /**
     * SharedPreferences file holding the pending session and the last confirmed one, so the state
     * outlives process restarts.
     */
    private const val STATE_PREFERENCES = "post_update_recovery_state"
    private const val KEY_PENDING = "pending"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_VERSION = "version"
    private const val KEY_PACKAGE_REPLACED_AT = "package_replaced_at"
    private const val KEY_LAST_CONFIRMED_SESSION_ID = "last_confirmed_session_id"
    private const val KEY_LAST_CONFIRMED_AT = "last_confirmed_at"
    private const val LOG_FILE_NAME = "post_update_recovery.log"
    private const val PREVIOUS_LOG_FILE_NAME = "post_update_recovery.previous.log"
    private const val TAG = "PostUpdateRecovery"
    /**
     * 512 * 1024 = 524288 bytes; a log at or above this size is rotated before the next write.
     */
    private const val MAX_LOG_FILE_BYTES = 512 * 1024L
    private const val TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    private const val MAX_DETAILS_LENGTH = 2_000
    /**
     * Guards rotation and appending so that concurrent append calls in this process neither
     * interleave lines nor rotate twice.
     */
    private val fileLock = Any()

    fun startSession(context: Context): PostUpdateRecoverySession {
        val appContext = context.applicationContext
        val packageReplacedAt = System.currentTimeMillis()
        val session = PostUpdateRecoverySession(
            id = "$packageReplacedAt-${Process.myPid()}",
            version = resolveInstalledVersion(appContext),
            packageReplacedAtEpochMs = packageReplacedAt,
        )
        // commit writes synchronously and returns whether it succeeded, and that result is
        // recorded in the log as statePersisted.
        val statePersisted = preferences(appContext)
            .edit()
            .putBoolean(KEY_PENDING, true)
            .putString(KEY_SESSION_ID, session.id)
            .putString(KEY_VERSION, session.version)
            .putLong(KEY_PACKAGE_REPLACED_AT, session.packageReplacedAtEpochMs)
            .commit()
        append(
            context = appContext,
            session = session,
            event = "PACKAGE_REPLACED_RECEIVED",
            details = "statePersisted=$statePersisted logPath=${resolveLogFile(appContext).absolutePath}",
        )
        return session
    }

    fun pendingSession(context: Context): PostUpdateRecoverySession? {
        val preferences = preferences(context.applicationContext)
        if (!preferences.getBoolean(KEY_PENDING, false)) return null
        val id = preferences.getString(KEY_SESSION_ID, null).orEmpty()
        // A pending flag without a usable id counts as no session; a missing version reads as
        // empty and a missing time reads as 0.
        if (id.isBlank()) return null
        return PostUpdateRecoverySession(
            id = id,
            version = preferences.getString(KEY_VERSION, null).orEmpty(),
            packageReplacedAtEpochMs = preferences.getLong(KEY_PACKAGE_REPLACED_AT, 0L),
        )
    }

    fun appendPending(
        context: Context,
        event: String,
        details: String = "",
    ): Boolean {
        // Returns false and writes nothing when no session is pending, for example after
        // markRelaunchConfirmed has cleared the flag.
        val session = pendingSession(context) ?: return false
        append(context, session, event, details)
        return true
    }

    fun append(
        context: Context,
        session: PostUpdateRecoverySession,
        event: String,
        details: String = "",
    ) {
        val appContext = context.applicationContext
        // Line breaks become spaces and the text is cut to 2000 characters, so details cannot
        // split one event across several log lines.
        val detailText = details
            .replace('\n', ' ')
            .replace('\r', ' ')
            .take(MAX_DETAILS_LENGTH)
        val line = buildString {
            append(formatTimestamp(System.currentTimeMillis()))
            append(" session=")
            append(session.id)
            append(" event=")
            append(event)
            append(" version=")
            append(session.version)
            append(" pid=")
            append(Process.myPid())
            append(" uptimeMs=")
            append(SystemClock.elapsedRealtime())
            if (detailText.isNotBlank()) {
                append(" details=\"")
                append(detailText)
                append('"')
            }
        }
        synchronized(fileLock) {
            // File errors are logged and swallowed, so a failed write never throws to the caller,
            // and the Timber line below is still emitted.
            runCatching {
                val logFile = resolveLogFile(appContext)
                // Rotation is checked before appending, so the line that crosses the limit stays
                // in the old file and the next call starts a fresh file.
                rotateIfNeeded(logFile)
                logFile.parentFile?.mkdirs()
                logFile.appendText("$line\n")
            }.onFailure { error ->
                Timber.tag(TAG).e(error, "Failed to persist post-update recovery log")
            }
        }
        Timber.tag(TAG).i(line)
    }

    fun markRelaunchConfirmed(
        context: Context,
        session: PostUpdateRecoverySession,
        details: String,
    ) {
        val appContext = context.applicationContext
        // The confirmation is appended while the session is still marked pending; the commit
        // result is logged afterwards as stateCleared.
        append(appContext, session, event = "RELAUNCH_CONFIRMED", details = details)
        val stateCleared = preferences(appContext)
            .edit()
            .putBoolean(KEY_PENDING, false)
            .putString(KEY_LAST_CONFIRMED_SESSION_ID, session.id)
            .putLong(KEY_LAST_CONFIRMED_AT, System.currentTimeMillis())
            .commit()
        append(
            context = appContext,
            session = session,
            event = "RECOVERY_STATE_CLEARED",
            details = "stateCleared=$stateCleared",
        )
    }

    fun logFile(context: Context): File =
        resolveLogFile(context.applicationContext)

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE)

    private fun resolveLogFile(context: Context): File {
        // getExternalFilesDir can return null when shared storage is unavailable, so the path may
        // differ between calls.
        val directory = context.getExternalFilesDir(null) ?: context.filesDir
        return File(directory, LOG_FILE_NAME)
    }

    private fun rotateIfNeeded(logFile: File) {
        if (!logFile.exists() || logFile.length() < MAX_LOG_FILE_BYTES) return
        val previous = File(logFile.parentFile, PREVIOUS_LOG_FILE_NAME)
        // Only one previous file is kept: the older copy is deleted before the current log is
        // renamed into its place, and failures only produce warnings.
        if (previous.exists() && !previous.delete()) {
            Timber.tag(TAG).w("Failed to delete previous post-update recovery log")
        }
        if (!logFile.renameTo(previous)) {
            Timber.tag(TAG).w("Failed to rotate post-update recovery log")
        }
    }

    /**
     * A new SimpleDateFormat is created on every call, so no instance of this non-thread-safe
     * class is shared. Output has millisecond precision and the offset of the device time zone.
     */
    private fun formatTimestamp(epochMillis: Long): String =
        SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US).format(Date(epochMillis))

    /**
     * Yields versionName(versionCode), for example 1.4(27); a missing versionName gives (27), and
     * any lookup failure gives unknown.
     */
    private fun resolveInstalledVersion(context: Context): String =
        runCatching {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0L),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            "${packageInfo.versionName.orEmpty()}(${packageInfo.versionCodeCompat()})"
        }.getOrElse { error ->
            Timber.tag(TAG).w(error, "Failed to resolve installed version for recovery log")
            "unknown"
        }

    /**
     * longVersionCode exists from API 28 onward; on earlier releases the int versionCode is
     * widened to Long.
     */
    private fun PackageInfo.versionCodeCompat(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
}
