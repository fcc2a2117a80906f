/*
 * Keeps an ordered list of applications for a screen and tracks which one is current and how much
 * of its time slot has passed. It also turns stored schedules into start and stop triggers that
 * fire playlist handlers. Construction reads the screen settings, builds the triggers from the
 * schedules repository, and starts a timer that checks them every second. Each schedule edit
 * writes through the unit of work and then rebuilds the triggers. The navigation methods step
 * through the list by app id and wrap around at both ends.
 */
package com.dalbedex.android_tv.client.saLogic.contentManager

import android.util.Log
import com.dalbedex.android_tv.client.enumerations.ScreenContentMode
import com.dalbedex.android_tv.client.enumerations.TokenEvent
import com.dalbedex.android_tv.client.models.Playlist
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.models.ScheduleTrigger
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.saLogic.infoClasses.ApplicationInfo
import com.dalbedex.android_tv.client.saLogic.infoClasses.ScreenInfo
import org.slf4j.LoggerFactory
import java.time.Duration
import java.time.LocalDateTime
import java.util.Date
import java.util.Stack
import java.util.Timer
import java.util.TimerTask

class ContentManager {
    private val log = LoggerFactory.getLogger(this::class.java)
    private val unitOfWork = UnitOfWork()
    private var currentPlaylist: Playlist? =null
    private var applications: MutableList<ApplicationInfo> = mutableListOf()
    /**
     * Holds the ids of apps whose removal was asked for while they were current; removeApp puts
     * them here instead of deleting them.
     */
    private val procrastinatedDeleting: MutableList<Int> = mutableListOf()
    val playlist: Playlist?
        get() = currentPlaylist
    var currentAppId: Int? = null
    /**
     * lateinit: getTimeLeft, getPerecentProgress and currentApp throw
     * UninitializedPropertyAccessException until moveNext or movePrevious has set it.
     */
    private lateinit var app: ApplicationInfo
    private var threadRef: Thread? = null
    private var firstApp: ApplicationInfo? = null
    private var killAppOnStart: Boolean = false
    var screen: ScreenInfo? = null
    val calendarTimer = Timer()
    val interruptedSchedulesStack = Stack<Schedule>()
    /**
     * Pending triggers: synchSchedulesWithLocalData fills this list and the timer callback removes
     * entries as they become due.
     */
    val scheduleTriggers = ArrayList<ScheduleTrigger>()
    var currentSchedule: Schedule? = null
    /**
     * When the current app started; while it is null, getTimeLeft returns zero and
     * getPerecentProgress returns 100.
     */
    var lastAppStartedSnapshot: LocalDateTime? = null
     var contentMode: ScreenContentMode = ScreenContentMode.None
        get()  = field
        set(value) {
            // Assigning the same mode again does nothing, so a value is stored and logged only
            // when it changes.
            if(value != field) {
                if(isContentRunning) {
                    log.info("SchedulerType changed - Stopping scheduler.")
                }
                field = value
            }
        }
    var isContentRunning: Boolean = false
    var isThreadInStopMethod: Boolean = false
    var isAutomatic: Boolean = false

    fun getTimeLeft(): Duration {
        val myapp = app
        // With a 30 s slot, an app started 10 s ago gives 20 s; one started 40 s ago gives ZERO,
        // not a negative duration.
        val last = lastAppStartedSnapshot ?: return Duration.ZERO
        val duration = Duration.between(last, LocalDateTime.now())
        return if (myapp.timeDuration.compareTo(duration) < 0) {
            Duration.ZERO
        } else myapp.timeDuration.minus(duration)
    }

    fun getPerecentProgress(): Int {
        val myapp = app
        val last = lastAppStartedSnapshot ?: return 100
        val duration = Duration.between(last, LocalDateTime.now())
        // Elapsed time divided by slot length, times 100, cut to an Int: 15000 ms of a 60000 ms
        // slot gives 25; once the slot runs over, the result goes above 100.
        return (duration.toMillis().toDouble() / myapp.timeDuration.toMillis() * 100).toInt()
    }
    val currentApp: ApplicationInfo
        get() = this.app

    init {
        fun setAndConfigurePlaylist(pl: Playlist?) {
            currentPlaylist = pl
        }

        try {
            isAutomatic = screen!!.automaticMode
            screen = screen
            applications = mutableListOf()
        } catch (ex: Exception) {
            log.error(ex.message, ex.localizedMessage)
        }
        // The triggers are built before the timer starts so that its first tick already sees them.
        synchSchedulesWithLocalData()
        // A delay of 0 and a period of 1000 ms give a first check at once and then one each
        // second, on the Timer's own thread.
        calendarTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                calendarTimerElapsed()
            }
        },0,1000)
    }


    fun setAndConfigurePlaylist(pl: Playlist?) {
        currentPlaylist = pl
    }

    private fun calendarTimerElapsed() {
        if (scheduleTriggers.isEmpty())
            return

        // A trigger is due when its time is now or past; a null triggerTime makes the test null,
        // not false, so such triggers are never picked.
        val ready = scheduleTriggers.filter { it.triggerTime?.after(Date()) == false }
        removeNotNeededTriggers(ready)

        // ready is a separate list from filter, so removing entries from scheduleTriggers inside
        // the loop does not upset this iteration.
        for(i in ready.indices) {
            if(ready[i].tokenEvent == TokenEvent.Start) {
                // The trigger is removed before its handler runs, so the next tick cannot fire it
                // again; every entry equal to it is removed too.
                scheduleTriggers.removeAll{it == ready[i]}
                onStartScheduledPlaylist(ready[i])
            }
            else if(ready[i].tokenEvent == TokenEvent.Stop) {
                scheduleTriggers.removeAll{it == ready[i] }
                onStopScheduledPlaylist(ready[i])
            }
        }
    }

    val _Schedule: Schedule?
        get() = currentSchedule

    /**
     * Uses update, as updateSchedule does; both rely on the rebuild that follows to refresh the
     * triggers.
     */
    fun createSchedule(schedule: Schedule) {
        unitOfWork.schedulesRepository.update(schedule)
        synchSchedulesWithLocalData()
    }

    fun updateSchedule(schedule: Schedule) {
        unitOfWork.schedulesRepository.update(schedule)
        synchSchedulesWithLocalData()
    }

    /**
     * Once the schedule is gone from the repository, the rebuild creates no triggers for it.
     */
    fun turnOffSchedule(schedule: Schedule) {
        unitOfWork.schedulesRepository.remove(schedule)
        synchSchedulesWithLocalData()
    }

    fun turnOnSchedule(schedule: Schedule) {
        unitOfWork.schedulesRepository.update(schedule)
        synchSchedulesWithLocalData()
    }

    fun startContent(playlist: Playlist, startOption: Boolean = false) {
        // Blocks the calling thread, polling every 200 ms, until no stop is in progress.
        while (isThreadInStopMethod)
            Thread.sleep(200)
        if (contentMode != ScreenContentMode.None)
            stopContent()

        // The playlist is stored only if the mode is None after the optional stop.
        if (contentMode == ScreenContentMode.None) {
            currentPlaylist = playlist

        }
    }

    /**
     * Acts only in SingleApp mode; the current playlist is kept across stopContent and restored
     * before target is started.
     */
    fun refreshContent(target: Playlist) {
        if (contentMode != ScreenContentMode.SingleApp)
            return

        val playlist = currentPlaylist
        stopContent()
        currentPlaylist = playlist
        startContent(target)
    }

    fun stopContent() {

    }

    fun moveNext() {
        if (currentAppId != null) {
            // Finds the current position by id; if that id is no longer in the list, nothing
            // changes.
            val target = applications.find { condition -> condition.id == currentAppId }
            val index = if (target != null) applications.indexOf(target) else -1
            if (index < 0) {
                return
            }

            // The last index wraps to 0: with 3 apps, index 2 moves to 0.
            val nextIndex = if ((index != applications.size - 1)) index + 1 else 0
            setAppByIndex(nextIndex)
        } else {
            return
        }
    }

    fun movePrevious() {
        if (currentAppId != null) {
            val target = applications.find { conditon -> conditon.id == currentAppId }
            val index = if (target != null) applications.indexOf(target) else -1
            if (index < 0) {
                return
            }

            var nextIndex: Int
            // Index 0 wraps to the end: with 3 apps it moves to 2.
            nextIndex = if (index == 0) {
                applications.size - 1
            } else {
                index - 1
            }

            setAppByIndex(nextIndex)

        } else {
            return
        }
    }

    /**
     * index must be within applications; both callers compute it from that list.
     */
    private fun setAppByIndex(index: Int) {
        val targetApp = applications[index]
        app = targetApp
        currentAppId = targetApp.id
    }

    fun addApp(myapp: ApplicationInfo) {
        applications.add(myapp)
    }

    /**
     * Any app other than the current one is removed at once, every entry with that id; the current
     * app stays in the list and is only recorded.
     */
    fun removeApp(appID: Int) {
        if (currentAppId == null) {
            applications.removeAll { condition -> condition.id == appID }
        } else if (currentAppId != appID) {
            applications.removeAll { condition -> condition.id == appID }
        } else {
            // the current app is only marked for later deletion
            procrastinatedDeleting.add(appID)
        }

        if (applications.isEmpty()) {
            Log.i("Last scheduler app removed. Stopping scheduler.", "")
        }

    }

    fun synchSchedulesWithLocalData() {
        // With no screen or no screen id, the existing triggers are left as they are rather than
        // cleared.
        if (screen?.screenID == null) {
            return
        }
        val schedulesRepository = unitOfWork.schedulesRepository

        val schedules = schedulesRepository.getByScreen(screen!!.screenID.toString())

        // rebuild the triggers for every schedule except the current one
        scheduleTriggers.clear()
        for (item in schedules) {
            // The running schedule gets no new triggers here, and because the list was just
            // cleared, any of its pending triggers are dropped.
            if (currentSchedule != null && item.id == currentSchedule!!.id)
                continue
            setNextScheduleTriggers(item)
        }
    }

    /**
     * Picks due triggers in the same way as the parameterless version; tokenEvent values other
     * than Start and Stop are left in the list.
     */
    private fun calendarTimerElapsed(sender: Any?, e: TimerTask?) {
        if (scheduleTriggers.isEmpty())
            return

        val ready = scheduleTriggers.filter { trigger -> trigger.triggerTime?.after(Date()) == false }

        val size = ready.size
        for (i in 0 until size) {
            val currTrigger = ready[i]
            when (currTrigger.tokenEvent) {
                TokenEvent.Start -> {
                    scheduleTriggers.removeAll { condition -> condition == currTrigger }
                    onStartScheduledPlaylist(currTrigger)
                }
                TokenEvent.Stop -> {
                    scheduleTriggers.removeAll { condition -> condition == currTrigger }
                    onStopScheduledPlaylist(currTrigger)
                }
                else -> {}
            }

        }
    }

    private fun removeNotNeededTriggers(triggers: List<ScheduleTrigger>) {
        triggers.groupBy { trigger -> trigger.schedule }
    }

    private fun onStartScheduledPlaylist(trigger: ScheduleTrigger) {

    }

    private fun onStopScheduledPlaylist(trigger: ScheduleTrigger) {
        // A null currentSchedule means no scheduled playlist is running, so the stop trigger only
        // logs.
        if (currentSchedule == null) {
            Log.i("The schedule was stopped manually", "")
            return
        }
    }

    private fun setNextScheduleTriggers(item: Schedule) {

    }
}
