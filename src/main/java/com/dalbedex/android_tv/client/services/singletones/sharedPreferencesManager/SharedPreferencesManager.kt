/*
 * Keeps the TV client's playback and screen state in one private SharedPreferences file named
 * "AppPref", and tells in-process listeners about changes. Callers must call initialize first;
 * every other member reads or writes the lateinit preferences through @Synchronized methods.
 * Playlists and the machine schedule are stored as Gson JSON, and enums are stored by name or
 * numeric value. A few flags that may be held as strings are rewritten in their typed form when
 * read. Most setters, after apply(), pass the key and a string form of the new value to listeners
 * registered with trackValueChanges, on a single-lane background scope.
 */
package com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.dalbedex.android_tv.client.enumerations.PlaybackSource
import com.dalbedex.android_tv.client.enumerations.ScreenContentMode
import com.dalbedex.android_tv.client.enumerations.ScreenContentStatus
import com.dalbedex.android_tv.client.enumerations.ScreenRotationMode
import com.dalbedex.android_tv.client.models.MachineSchedule
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.services.PlaylistPreparationSnapshot
import com.dalbedex.android_tv.domain.schedule.ScheduleOccurrence
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

object SharedPreferencesManager {
    private const val PREFS_NAME = "AppPref"
    const val SCREEN_CONTENT_STATUS = "screen_content_status"
    const val PLAYING_PLAYLIST_TITLE = "playing_playlist_title"

    /**
     * Holds the assigned playlist as Gson JSON. saveAssignedPlaylist writes it with
     * putString(null) for no playlist, which SharedPreferences treats as a removal.
     */
    const val ASSIGNED_PLAYLIST = "AssignedPlaylist"
    /**
     * Stored as an Int by saveAssignedPlaylist and saveAssignedPlaylistId. When it is found as a
     * String, it is converted to an Int on access.
     */
    const val ASSIGNED_PLAYLIST_ID = "idAssignedPlaylist"
    // Signature of the assigned playlist snapshot that has been marked as prepared.
    const val ASSIGNED_PLAYLIST_READY = "assigned_playlist_ready_signature"
    const val PLAYING_SCHEDULE_PLAYLIST = "SchedulePlayList"
    private const val PLAYING_PLAYLIST = "playingPlaylist"
    private const val PLAYBACK_SOURCE = "playback_source"
    private const val MANUAL_OVERRIDE_SCHEDULE_ID = "manual_override_schedule_id"
    private const val MANUAL_OVERRIDE_START = "manual_override_start"
    private const val MANUAL_OVERRIDE_END = "manual_override_end"
    /**
     * Stored as the string "true" or "false", not as a boolean. Read it through
     * getIsPlaylistAssigned.
     */
    const val IS_PLAYLIST_ASSIGNED = "isAssignedPlaylist"
    private const val PREVIOUS_SCREEN_CONTENT_STATUS = "previous_screen_content_status"

    /**
     * These three keys are only read or cleared here, in updatePlayingStatusIfPlayingAndRemove.
     */
    private const val IS_PLAYING = "isPlaying"
    private const val IS_PENDING = "isPending"
    private const val IS_UPLOADING = "isUploading"

    const val IS_PLAYLIST_START_DELAYED = "isDelayedStart"

    private const val CURRENT_PLAYING_ITEM_TITLE = "currentApplicationTitle"

    const val IMAGE_RESOLUTION_WIDTH = "ImageResolutionWidth"
    const val IMAGE_RESOLUTION_HEIGHT = "ImageResolutionHeight"

    const val ROTATION = "rotation"

    const val MONITOR_TITLE = "monitor_title"

    private const val MACHINE_SCHEDULE = "machine_schedule"

    private const val IS_SCHEDULE_PLAYING = "playSchedulePlaylist"

    private const val SCREEN_CONTENT_MODE = "screenContentMode"

    /**
     * The keys declared from here to the end of the constants are only cleared by the matching
     * remove functions at the bottom of the object. They are never read.
     */
    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    private const val OLD_PLAYLIST_TITLE = "OldPlaylistTitle"

    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    private const val PLAYLIST_ITEMS = "PlaylistItems"

    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    private const val PLAYLIST_SIZE = "playlistSize"

    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    private const val INTERVAL = "interval"

    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    private const val CURRENT_ITEM_INDEX = "currentItemIndex"

    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    private const val SCREEN = "Screen"

    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    private const val FORCE_DELAYED_START = "forceDelayedStart"

    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    private const val CSCP = "cscp"

    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    private const val PLAYLIST_TITLE = "PlaylistTitle"

    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    private const val IS_ENDED_PLAY = "isEndedPlay"

    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    private const val INITIAL_DURATION = "InitialDuration"

    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    private const val IS_FIRST_LAUNCH_APP = "isFirstLaunchApp"

    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    private const val SERVER_URL = "serverUrl"

    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    private const val IS_WATCHDOG_ENABLED = "isWatchdogEnabled"

    /**
     * Set once by initialize. Any access before that throws UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Maps a preference key to the listeners for that key. The copy-on-write lists let
     * notification snapshots and add or remove calls run on different threads without extra
     * locking.
     */
    private val valueChangeListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<ValueChangeListener>>()
    /**
     * limitedParallelism(1) runs notification coroutines one at a time on the IO pool, never
     * concurrently. SupervisorJob keeps the scope alive if one coroutine fails.
     */
    private val notifyScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /**
     * Receives the key and the string form of the new value. A cleared or null value arrives as an
     * empty string.
     */
    fun interface ValueChangeListener {
        fun onValueChanged(key: String, newValue: String)
    }

    // Property forms of the getters below, read as properties by callers.
    @get:JvmName("readRotationMode") val rotationMode: ScreenRotationMode get() = getRotationMode()
    @get:JvmName("readScreenContentStatus") val screenContentStatus: ScreenContentStatus get() = getScreenContentStatus()
    @get:JvmName("readPreviousScreenContentStatus") val previousScreenContentStatus: ScreenContentStatus get() = getPreviousScreenContentStatus()
    @get:JvmName("readPlaybackSource") val playbackSource: PlaybackSource get() = getPlaybackSource()
    @get:JvmName("readAssignedPlaylist") val assignedPlaylist: Playlist? get() = getAssignedPlaylist()
    @get:JvmName("readAssignedPlaylistId") val assignedPlaylistId: Int? get() = getAssignedPlaylistId()
    @get:JvmName("readPlayingPlaylist") val playingPlaylist: Playlist? get() = getPlayingPlaylist()
    /**
     * These two have no JvmName because a Kotlin property starting with "is" compiles to isX(),
     * not getX(), so it does not clash with getIsSchedulePlaying or getIsPlaylistStartDelayed. The
     * properties above it would otherwise clash with their get functions.
     */
    val isSchedulePlaying: Boolean get() = getIsSchedulePlaying()
    val isPlaylistStartDelayed: Boolean get() = getIsPlaylistStartDelayed()

    /**
     * Only the first call opens the file, so the Context passed first is the one used, and later
     * calls return the same instance. Callers must run this before any other method.
     */
    fun initialize(context: Context): SharedPreferences {
        if (!::sharedPreferences.isInitialized) {
            sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        return sharedPreferences
    }

    /**
     * Removes every key in the file but sends no listener notifications and leaves the registered
     * listeners in place.
     */
    fun clearAllValues() {
        sharedPreferences.edit().clear().apply()
    }

    /**
     * computeIfAbsent creates the list for a key atomically. The contains check keeps the same
     * listener from being added twice for one key, so it is called once per change.
     */
    fun trackValuesChanges(keys: Array<String>, listener: ValueChangeListener) {
        keys.forEach { key ->
            valueChangeListeners.computeIfAbsent(key) { CopyOnWriteArrayList() }
                .let { listeners ->
                    if (!listeners.contains(listener)) {
                        listeners.add(listener)
                    }
                }
        }
    }

    fun trackValueChanges(key: String, listener: ValueChangeListener) {
        trackValuesChanges(arrayOf(key), listener)
    }

    /**
     * The listener list is copied on the caller's thread, so listeners added or removed after this
     * call do not change this delivery. Each listener runs inside runCatching, so one that throws
     * is logged and the rest still run.
     */
    private fun notifyValueChangeListeners(key: String, newValue: String) {
        val listenersSnapshot = valueChangeListeners[key]?.toList().orEmpty()
        if (listenersSnapshot.isEmpty()) return

        notifyScope.launch {
            listenersSnapshot.forEach { listener ->
                runCatching {
                    listener.onValueChanged(key, newValue)
                }.onFailure { ex ->
                    Timber.tag(PREFS_NAME)
                        .e(ex, "notifyValueChangeListeners() failed. key=$key, listener=${listener::class.java.simpleName}")
                }
            }
        }
    }

    /**
     * The two-argument remove drops the map entry only if it still maps to this same, now empty,
     * list. A list that was just replaced is left alone.
     */
    fun removeValueChangeListener(key: String, listener: ValueChangeListener) {
        valueChangeListeners[key]?.let { listeners ->
            listeners.remove(listener)
            if (listeners.isEmpty()) {
                valueChangeListeners.remove(key, listeners)
            }
        }
    }

    fun removeValuesChangeListener(keys: Array<String>, listener: ValueChangeListener) {
        keys.forEach { removeValueChangeListener(it, listener) }
    }

    /**
     * Generic string setter that notifies listeners of the key.
     */
    @Synchronized
    fun saveValue(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
        notifyValueChangeListeners(key, value)
    }

    @Synchronized
    fun getValue(key: String): String {
        return sharedPreferences.getString(key, "") ?: ""
    }

    @Synchronized
    fun saveLongValue(key: String, value: Long) {
        val editor = sharedPreferences.edit()
        editor.putLong(key, value)
        editor.apply()
    }

    @Synchronized
    fun getLongValue(key: String): Long {
        return sharedPreferences.getLong(key, 0L)
    }

    /**
     * SharedPreferences has no double type, so the value is stored as its 64-bit IEEE bit pattern
     * in a Long. getDoubleValue reverses this exactly, including NaN and negative zero.
     */
    @Synchronized
    fun saveDoubleValue(key: String, value: Double) {
        val editor = sharedPreferences.edit()
        editor.putLong(key, value.toRawBits())
        editor.apply()
    }

    @Synchronized
    fun getDoubleValue(key: String): Double {
        // A missing key defaults to the bit pattern of 0.0, so a missing key returns 0.0.
        val longValue = sharedPreferences.getLong(key, 0.0.toRawBits())
        return Double.fromBits(longValue)
    }

    @Synchronized
    fun savePlaybackSource(source: PlaybackSource) {
        sharedPreferences.edit().putString(PLAYBACK_SOURCE, source.name).apply()
        notifyValueChangeListeners(PLAYBACK_SOURCE, source.name)
    }

    @Synchronized
    fun getPlaybackSource(): PlaybackSource {
        // The stored name, or null when it is missing, goes to PlaybackSource.fromName, which sets
        // the result for unknown names.
        return PlaybackSource.fromName(sharedPreferences.getString(PLAYBACK_SOURCE, null))
    }

    /**
     * The occurrence is saved as three keys: the schedule id as an Int and both times in
     * LocalDateTime ISO text. Null removes all three. Only the schedule id key is notified, with
     * an empty string on clear.
     */
    @Synchronized
    fun saveManualOverrideOccurrence(occurrence: ScheduleOccurrence?) {
        val editor = sharedPreferences.edit()
        if (occurrence == null) {
            editor.remove(MANUAL_OVERRIDE_SCHEDULE_ID)
            editor.remove(MANUAL_OVERRIDE_START)
            editor.remove(MANUAL_OVERRIDE_END)
        } else {
            editor.putInt(MANUAL_OVERRIDE_SCHEDULE_ID, occurrence.scheduleId)
            editor.putString(MANUAL_OVERRIDE_START, occurrence.startsAt.toString())
            editor.putString(MANUAL_OVERRIDE_END, occurrence.endsAt.toString())
        }
        editor.apply()
        notifyValueChangeListeners(MANUAL_OVERRIDE_SCHEDULE_ID, occurrence?.scheduleId?.toString().orEmpty())
    }

    @Synchronized
    fun getManualOverrideOccurrence(): ScheduleOccurrence? {
        // -1 means no override, so a scheduleId of -1 cannot be stored and read back.
        val scheduleId = sharedPreferences.getInt(MANUAL_OVERRIDE_SCHEDULE_ID, -1)
        if (scheduleId == -1) return null
        // parse throws on a missing or malformed time, and runCatching turns that into null.
        // takeIf also rejects an interval that is not forward: a start of 10:00 and an end of
        // 10:00 gives null.
        return runCatching {
            val startsAt = LocalDateTime.parse(sharedPreferences.getString(MANUAL_OVERRIDE_START, null))
            val endsAt = LocalDateTime.parse(sharedPreferences.getString(MANUAL_OVERRIDE_END, null))
            ScheduleOccurrence(
                scheduleId = scheduleId,
                startsAt = startsAt,
                endsAt = endsAt
            ).takeIf { it.endsAt.isAfter(it.startsAt) }
        }.getOrNull()
    }

    @Synchronized
    fun getManualOverrideScheduleId(): Int? {
        val scheduleId = sharedPreferences.getInt(MANUAL_OVERRIDE_SCHEDULE_ID, -1)
        return scheduleId.takeIf { it != -1 }
    }

    /**
     * Null clears the JSON, the id and the ready signature together. A non-null playlist keeps any
     * ready signature, which only counts while it still equals this playlist's snapshot signature.
     */
    @Synchronized
    fun saveAssignedPlaylist(playlist: Playlist?) {
        val playlistJson = playlist?.let { Gson().toJson(it) }

        val editor = sharedPreferences.edit()
        editor.putString(ASSIGNED_PLAYLIST, playlistJson)
        if (playlist == null) {
            editor.remove(ASSIGNED_PLAYLIST_ID)
            editor.remove(ASSIGNED_PLAYLIST_READY)
        } else {
            editor.putInt(ASSIGNED_PLAYLIST_ID, playlist.id)
        }
        editor.apply()
        // Listeners of the JSON key and of the id key are each notified. Values that are cleared
        // are sent as empty strings.
        notifyValueChangeListeners(ASSIGNED_PLAYLIST, playlistJson.orEmpty())
        notifyValueChangeListeners(ASSIGNED_PLAYLIST_ID, playlist?.id?.toString().orEmpty())
    }

    @Synchronized
    fun invalidateAssignedPlaylistReadiness(playlist: Playlist) {
        val assigned = getAssignedPlaylist() ?: return
        if (PlaylistPreparationSnapshot.signature(playlist) !=
            PlaylistPreparationSnapshot.signature(assigned)
        ) {
            return
        }

        // The contains check skips both the write and the notification when nothing was marked.
        if (sharedPreferences.contains(ASSIGNED_PLAYLIST_READY)) {
            sharedPreferences.edit().remove(ASSIGNED_PLAYLIST_READY).apply()
            notifyValueChangeListeners(ASSIGNED_PLAYLIST_READY, "")
        }
    }

    @Synchronized
    fun markAssignedPlaylistPrepared(playlist: Playlist): Boolean {
        val assigned = getAssignedPlaylist() ?: return false
        val prepared = PlaylistPreparationSnapshot.signature(playlist)
        if (prepared != PlaylistPreparationSnapshot.signature(assigned)) return false

        sharedPreferences.edit().putString(ASSIGNED_PLAYLIST_READY, prepared).apply()
        notifyValueChangeListeners(ASSIGNED_PLAYLIST_READY, prepared)
        return true
    }

    /** True when there is no assignment or the assigned playlist has been marked as prepared. */
    @Synchronized
    fun isAssignedPlaylistPrepared(): Boolean {
        val assigned = getAssignedPlaylist() ?: return true
        return isCurrentPreparedAssignment(assigned)
    }

    @Synchronized
    fun isCurrentPreparedAssignment(playlist: Playlist): Boolean {
        val assigned = getAssignedPlaylist() ?: return false
        val snapshotSignature = PlaylistPreparationSnapshot.signature(playlist)
        return snapshotSignature == PlaylistPreparationSnapshot.signature(assigned) &&
            snapshotSignature == sharedPreferences.getString(ASSIGNED_PLAYLIST_READY, null)
    }

    @Synchronized
    fun getAssignedPlaylist(): Playlist? {
        val playlistJson = sharedPreferences.getString(ASSIGNED_PLAYLIST, null)
        return playlistJson?.let { Gson().fromJson(it, Playlist::class.java) }
    }

    /**
     * Stored separately from the assigned playlist and notified under PLAYING_PLAYLIST. Null
     * clears it.
     */
    @Synchronized
    fun savePlayingPlaylist(playlist: Playlist?) {
        val playlistJson = playlist?.let { Gson().toJson(it) }

        val editor = sharedPreferences.edit()
        editor.putString(PLAYING_PLAYLIST, playlistJson)
        editor.apply()
        notifyValueChangeListeners(PLAYING_PLAYLIST, playlistJson.orEmpty())
    }

    @Synchronized
    fun getPlayingPlaylist(): Playlist? {
        val playlistJson = sharedPreferences.getString(PLAYING_PLAYLIST, null)
        return playlistJson?.let { Gson().fromJson(it, Playlist::class.java) }
    }

    @Synchronized
    fun saveAssignedPlaylistId(playlistId: Int?) {
        // If the id is held as a String, it is first rewritten as an Int, or just removed when it
        // is empty or not numeric. The requested id then replaces it either way.
        val playlistIdAssigned = sharedPreferences.all[ASSIGNED_PLAYLIST_ID] as? String?

        if (playlistIdAssigned != null) {
            sharedPreferences.edit().remove(ASSIGNED_PLAYLIST_ID).apply()

            if (playlistIdAssigned.isNotEmpty()) {
                try {
                    val id = playlistIdAssigned.toInt()
                    sharedPreferences.edit().putInt(ASSIGNED_PLAYLIST_ID, id).apply()
                } catch (ex: NumberFormatException) {
                    Timber.tag(PREFS_NAME).e(ex.stackTraceToString())
                }
            }
        }

        if (playlistId != null) {
            sharedPreferences.edit().putInt(ASSIGNED_PLAYLIST_ID, playlistId).apply()
        } else {
            sharedPreferences.edit().remove(ASSIGNED_PLAYLIST_ID).apply()
        }
        // Listeners receive the new id as text, or an empty string when it was cleared.
        notifyValueChangeListeners(ASSIGNED_PLAYLIST_ID, playlistId?.toString().orEmpty())
    }

    @Synchronized
    fun getAssignedPlaylistId(): Int? {
        // Same String-to-Int conversion as saveAssignedPlaylistId, so a read can write to the
        // file. A non-numeric string is logged and the key stays removed, so the method then
        // returns null.
        val playlistIdAssignedString = sharedPreferences.all[ASSIGNED_PLAYLIST_ID] as? String?

        if (playlistIdAssignedString != null) {
            sharedPreferences.edit().remove(ASSIGNED_PLAYLIST_ID).apply()

            if (playlistIdAssignedString.isNotEmpty()) {
                try {
                    val id = playlistIdAssignedString.toInt()
                    sharedPreferences.edit().putInt(ASSIGNED_PLAYLIST_ID, id).apply()
                } catch (ex: NumberFormatException) {
                    Timber.tag(PREFS_NAME).e(ex.stackTraceToString())
                }
            }
        }

        // -1 means no assignment, so a stored id of -1 also returns null.
        val playlistId = sharedPreferences.getInt(ASSIGNED_PLAYLIST_ID, -1)
        return if (playlistId != -1) {
            playlistId
        } else {
            null
        }
    }

    @Synchronized
    fun savePlayingPlaylistTitle(title: String?) {
        // A null title removes the key, and listeners get an empty string.
        sharedPreferences.edit().putString(PLAYING_PLAYLIST_TITLE, title).apply()
        notifyValueChangeListeners(PLAYING_PLAYLIST_TITLE, title.orEmpty())
    }

    @Synchronized
    fun getPlayingPlaylistTitle(): String? {
        return sharedPreferences.getString(PLAYING_PLAYLIST_TITLE, null)
    }

    @Synchronized
    fun saveIsSchedulePlaying(isPlaying: Boolean) {
        // Converts a "true" or "false" string to a real boolean before the new value is written
        // over it.
        val isSchedulePlaying = sharedPreferences.all[IS_SCHEDULE_PLAYING] as? String?

        if (isSchedulePlaying != null) {
            when (isSchedulePlaying) {
                "true" -> sharedPreferences.edit().putBoolean(IS_SCHEDULE_PLAYING, true).apply()
                "false" -> sharedPreferences.edit().putBoolean(IS_SCHEDULE_PLAYING, false).apply()
            }
        }

        sharedPreferences.edit().putBoolean(IS_SCHEDULE_PLAYING, isPlaying).apply()

        notifyValueChangeListeners(IS_SCHEDULE_PLAYING, isPlaying.toString())
    }

    @Synchronized
    fun getIsSchedulePlaying(): Boolean {
        // A String value of "true" or "false" is rewritten as a Boolean so getBoolean below can
        // read it. A missing key returns false.
        val isSchedulePlaying = sharedPreferences.all[IS_SCHEDULE_PLAYING] as? String?

        if (isSchedulePlaying != null) {
            when (isSchedulePlaying) {
                "true" -> sharedPreferences.edit().putBoolean(IS_SCHEDULE_PLAYING, true).apply()
                "false" -> sharedPreferences.edit().putBoolean(IS_SCHEDULE_PLAYING, false).apply()
            }
        }

        return sharedPreferences.getBoolean(IS_SCHEDULE_PLAYING, false)
    }

    @Synchronized
    fun saveScreenContentStatus(status: ScreenContentStatus) {
        sharedPreferences.edit().putString(SCREEN_CONTENT_STATUS, status.name).apply()
        notifyValueChangeListeners(SCREEN_CONTENT_STATUS, status.name)
    }

    @Synchronized
    fun getScreenContentStatus(): ScreenContentStatus {
        // Defaults to Waiting when the key is missing. Stored names are turned back into enum
        // values by ScreenContentStatus.fromName.
        return ScreenContentStatus.fromName(
            sharedPreferences.getString(SCREEN_CONTENT_STATUS, ScreenContentStatus.Waiting.name)
        )
    }

    @Synchronized
    fun saveScreenContentMode(mode: ScreenContentMode) {
        sharedPreferences.edit().putString(SCREEN_CONTENT_MODE, mode.name).apply()
        notifyValueChangeListeners(SCREEN_CONTENT_MODE, mode.name)
    }

    @Synchronized
    fun getScreenContentMode(): ScreenContentMode {
        // A missing key passes null to ScreenContentMode.fromName, which decides the default.
        return ScreenContentMode.fromName(
            sharedPreferences.getString(SCREEN_CONTENT_MODE, null)
        )
    }

    /**
     * Holds the status recorded by savePreviousScreenContentStatus, also defaulting to Waiting.
     */
    @Synchronized
    fun getPreviousScreenContentStatus(): ScreenContentStatus {
        return ScreenContentStatus.fromName(
            sharedPreferences.getString(PREVIOUS_SCREEN_CONTENT_STATUS, ScreenContentStatus.Waiting.name)
        )
    }

    @Synchronized
    fun savePreviousScreenContentStatus(status: ScreenContentStatus) {
        sharedPreferences.edit().putString(PREVIOUS_SCREEN_CONTENT_STATUS, status.name).apply()
        notifyValueChangeListeners(PREVIOUS_SCREEN_CONTENT_STATUS, status.name)
    }

    @Synchronized
    fun saveIsPlaylistAssigned(isAssigned: Boolean) {
        sharedPreferences.edit().putString(IS_PLAYLIST_ASSIGNED, isAssigned.toString()).apply()
        notifyValueChangeListeners(IS_PLAYLIST_ASSIGNED, isAssigned.toString())
    }

    @Synchronized
    fun getIsPlaylistAssigned(): Boolean {
        // String.toBoolean is true only for "true", ignoring case. Any other stored text or a
        // missing key gives false.
        val isAssignedString = sharedPreferences.getString(IS_PLAYLIST_ASSIGNED, "false") ?: "false"
        return isAssignedString.toBoolean()
    }

    @Synchronized
    fun saveIsPlaylistStartDelayed(isDelayed: Boolean) {
        // Same String-to-Boolean conversion as the schedule flag, followed by the requested value.
        val isPlaylistStartDelayed = sharedPreferences.all[IS_PLAYLIST_START_DELAYED] as? String?

        if (isPlaylistStartDelayed != null) {
            when (isPlaylistStartDelayed) {
                "true" -> sharedPreferences.edit().putBoolean(IS_PLAYLIST_START_DELAYED, true).apply()
                "false" -> sharedPreferences.edit().putBoolean(IS_PLAYLIST_START_DELAYED, false).apply()
            }
        }

        sharedPreferences.edit().putBoolean(IS_PLAYLIST_START_DELAYED, isDelayed).apply()
        notifyValueChangeListeners(IS_PLAYLIST_START_DELAYED, isDelayed.toString())
    }

    @Synchronized
    fun getIsPlaylistStartDelayed(): Boolean {
        // Rewrites a "true" or "false" string as a Boolean, then reads it with a default of false.
        val isPlaylistStartDelayed = sharedPreferences.all[IS_PLAYLIST_START_DELAYED] as? String?

        if (isPlaylistStartDelayed != null) {
            when (isPlaylistStartDelayed) {
                "true" -> sharedPreferences.edit().putBoolean(IS_PLAYLIST_START_DELAYED, true).apply()
                "false" -> sharedPreferences.edit().putBoolean(IS_PLAYLIST_START_DELAYED, false).apply()
            }
        }

        return sharedPreferences.getBoolean(IS_PLAYLIST_START_DELAYED, false)
    }

    @Synchronized
    fun updatePlayingStatusIfPlayingAndRemove() {
        val isPlaying = sharedPreferences.getString(IS_PLAYING, "")
        if (isPlaying.toBoolean()) {
            saveScreenContentStatus(ScreenContentStatus.Playing)
            savePreviousScreenContentStatus(ScreenContentStatus.Playing)
        }

        sharedPreferences
            .edit()
            .remove(IS_PLAYING)
            .remove(IS_PENDING)
            .remove(IS_UPLOADING)
            .apply()
    }

    @Synchronized
    fun saveCurrentPlayingItemTitle(title: String?) {
        // Null removes the key, and listeners get an empty string.
        sharedPreferences.edit().putString(CURRENT_PLAYING_ITEM_TITLE, title).apply()
        notifyValueChangeListeners(CURRENT_PLAYING_ITEM_TITLE, title.orEmpty())
    }

    @Synchronized
    fun getCurrentPlayingItemTitle(): String? {
        return sharedPreferences.getString(CURRENT_PLAYING_ITEM_TITLE, null)
    }

    @Synchronized
    fun saveRotationMode(rotation: ScreenRotationMode) {
        // Stored as the decimal text of the enum's numeric value, not its name.
        sharedPreferences.edit().putString(ROTATION, rotation.value.toString()).apply()
        notifyValueChangeListeners(ROTATION, rotation.value.toString())
    }

    @Synchronized
    fun getRotationMode(): ScreenRotationMode {
        // The default is Landscape's value. The stored text must parse as an Int for
        // ScreenRotationMode.fromValue.
        val rotationString =
            sharedPreferences.getString(ROTATION, ScreenRotationMode.Landscape.value.toString())
                ?: ScreenRotationMode.Landscape.value.toString()
        return ScreenRotationMode.fromValue(rotationString.toInt())
    }

    @Synchronized
    fun saveMachineSchedule(schedule: MachineSchedule) {
        val editor = sharedPreferences.edit()
        // The schedule is always serialized, and listeners get the full JSON text.
        val scheduleJson = Gson().toJson(schedule)
        editor.putString(MACHINE_SCHEDULE, scheduleJson)
        editor.apply()
        notifyValueChangeListeners(MACHINE_SCHEDULE, scheduleJson)
    }

    @Synchronized
    fun getMachineSchedule(): MachineSchedule? {
        val scheduleJson = sharedPreferences.getString(MACHINE_SCHEDULE, null)
        // An empty or missing value returns null. A JSON parse failure is logged and also returns
        // null.
        if (scheduleJson.isNullOrEmpty()) return null

        return try {
            Gson().fromJson(scheduleJson, MachineSchedule::class.java)
        } catch (e: Exception) {
            Timber.tag(PREFS_NAME).e(e, "Failed to deserialize MachineSchedule")
            null
        }
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    fun removeOldPlaylistTitle() {
        // putString with null removes the key, like editor.remove.
        sharedPreferences
            .edit()
            .putString(OLD_PLAYLIST_TITLE, null)
            .apply()
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    fun removePlaylistItems() {
        sharedPreferences
            .edit()
            .putString(PLAYLIST_ITEMS, null)
            .apply()
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    fun removePlaylistSize() {
        sharedPreferences
            .edit()
            .putString(PLAYLIST_SIZE, null)
            .apply()
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    fun removeInterval() {
        sharedPreferences
            .edit()
            .putString(INTERVAL, null)
            .apply()
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    fun removeCurrentItemIndex() {
        sharedPreferences
            .edit()
            .putString(CURRENT_ITEM_INDEX, null)
            .apply()
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    fun removeScreen() {
        sharedPreferences
            .edit()
            .putString(SCREEN, null)
            .apply()
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.3", level = DeprecationLevel.WARNING)
    fun removeForceDelayedStart() {
        sharedPreferences
            .edit()
            .putString(FORCE_DELAYED_START, null)
            .apply()
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    fun removeCSCP() {
        sharedPreferences
            .edit()
            .putString(CSCP, null)
            .apply()
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    fun removePlaylistTitle() {
        sharedPreferences
            .edit()
            .putString(PLAYLIST_TITLE, null)
            .apply()
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    fun removeIsEndedPlay() {
        sharedPreferences
            .edit()
            .putString(IS_ENDED_PLAY, null)
            .apply()
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    fun removeInitialDuration() {
        sharedPreferences
            .edit()
            .putString(INITIAL_DURATION, null)
            .apply()
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    fun removeIsFirstLaunchApp() {
        sharedPreferences
            .edit()
            .putString(IS_FIRST_LAUNCH_APP, null)
            .apply()
    }

    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    fun removeServerUrl() {
        sharedPreferences
            .edit()
            .putString(SERVER_URL, null)
            .apply()
    }

    /**
     * Same effect as the removers above, written with editor.remove directly.
     */
    @Synchronized
    @Deprecated("Should be used only to migrate from 6.5.4", level = DeprecationLevel.WARNING)
    fun removeWatchdogFlag() {
        val editor = sharedPreferences.edit()
        editor.remove(IS_WATCHDOG_ENABLED)
        editor.apply()
    }
}
