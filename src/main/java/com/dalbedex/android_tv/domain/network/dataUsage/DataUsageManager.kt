package com.dalbedex.android_tv.domain.network.dataUsage

import android.net.TrafficStats

import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import timber.log.Timber

import kotlin.math.abs

/**
 * Tracks device-wide TX plus RX bytes per calendar month and persists the running MB total in
 * SharedPreferences.
 */
class DataUsageManager {

    /**
     * 1 MB here is 1024 * 1024 bytes.
     */
    private val MB_1: Int = 1048576
    private val FIVE_SECONDS:Long = 5000

    private var initialTxBytes: Long = 0
    private var initialRxBytes: Long = 0
    private var lastMBUsage: Double = 0.0
    private var previousTotalBytes = 0L
    private var additionalMBUsage = 0.0

    companion object {
        private const val TAG = "DataUsageManager"
        private const val KEY_START_DATE = "StartDate"
        private const val KEY_INITIAL_TX_BYTES = "InitialTxBytes"
        private const val KEY_INITIAL_RX_BYTES = "InitialRxBytes"
        private const val KEY_LAST_MB_USAGE = "LastMBUsage"
    }

    init {
        // Load saved values or initialize
        val savedStartDate = SharedPreferencesManager.getLongValue(KEY_START_DATE)

        // A stored start date of 0 means nothing was saved, so usage is reset.
        if (savedStartDate != 0L && isSameMonth(savedStartDate, System.currentTimeMillis())) {
            loadInitialValues() // Load existing values if same month
            startTracking() // Earlier traffic is in the saved MB total, so count from the current counters
        } else {
            resetDataUsage() // Reset for new month
        }

        // Bytes since the baseline, so the flow only counts traffic after construction.
        previousTotalBytes = getCurrentTotalBytes() // Initialize previous total
        // Carries the persisted monthly total into the reported figure.
        additionalMBUsage = lastMBUsage // Start with last recorded MB usage
    }

    private fun resetDataUsage() {
        Timber.tag(TAG).i("resetDataUsage()")
        val startDate = System.currentTimeMillis()
        Timber.tag(TAG).i("Initializing or resetting start date: ${getFormattedDate(startDate)}")

        // Save start date
        SharedPreferencesManager.saveLongValue(KEY_START_DATE, startDate)

        // Reset byte counters
        initialTxBytes = TrafficStats.getTotalTxBytes()
        initialRxBytes = TrafficStats.getTotalRxBytes()
        SharedPreferencesManager.saveLongValue(KEY_INITIAL_TX_BYTES, initialTxBytes)
        SharedPreferencesManager.saveLongValue(KEY_INITIAL_RX_BYTES, initialRxBytes)

        // Reset last recorded usage
        lastMBUsage = 0.0
        SharedPreferencesManager.saveDoubleValue(KEY_LAST_MB_USAGE, lastMBUsage)

        // Update previous total bytes for delta tracking
        previousTotalBytes = getCurrentTotalBytes()
    }

    /**
     * Restores the baselines saved earlier this month.
     */
    private fun loadInitialValues() {
        Timber.tag(TAG).i("loadInitialValues()")
        initialTxBytes = SharedPreferencesManager.getLongValue(KEY_INITIAL_TX_BYTES)
        initialRxBytes = SharedPreferencesManager.getLongValue(KEY_INITIAL_RX_BYTES)
        lastMBUsage = SharedPreferencesManager.getDoubleValue(KEY_LAST_MB_USAGE)
    }

    /**
     * Moves the byte baselines to the current counters without touching the stored MB total.
     */
    fun startTracking() {
        Timber.tag(TAG).i("startTracking() at ${getCurrentMonthYear()}")
        initialTxBytes = TrafficStats.getTotalTxBytes()
        initialRxBytes = TrafficStats.getTotalRxBytes()

        // Save initial values for the current month
        SharedPreferencesManager.saveLongValue(KEY_INITIAL_TX_BYTES, initialTxBytes)
        SharedPreferencesManager.saveLongValue(KEY_INITIAL_RX_BYTES, initialRxBytes)
        // The new baselines start the delta from zero, so usage before them is not counted again.
        previousTotalBytes = getCurrentTotalBytes()
    }

    /**
     * Bytes since the baselines, counting both directions; 3 MB sent plus 2 MB received gives 5
     * MB.
     */
    private fun getCurrentTotalBytes(): Long {
        val finalTxBytes = TrafficStats.getTotalTxBytes()
        val finalRxBytes = TrafficStats.getTotalRxBytes()
        return (finalTxBytes - initialTxBytes) + (finalRxBytes - initialRxBytes)
    }

    private fun getDataUsage(): String {
        val totalBytes = getCurrentTotalBytes()
        // Example: 10.0 stored MB plus 2097152 bytes gives "12.00 MB".
        val totalMB = additionalMBUsage + totalBytes / MB_1.toDouble()
        // Format to 2 decimal places
        val formattedTotalMB = String.format("%.2f MB", totalMB)
        val currentTime = getFormattedDate(System.currentTimeMillis())
        Timber.tag(TAG).i("Total Data Usage at $currentTime = $formattedTotalMB")
        return formattedTotalMB
    }

    private fun getFormattedDate(timeInMillis: Long): String {
        val dateFormat = SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault())
        return dateFormat.format(timeInMillis)
    }

    fun resetIfNewMonth() {
        val savedStartDate = SharedPreferencesManager.getLongValue(KEY_START_DATE)
        // A missing start date reads as 0, so it counts as a different month and triggers a reset.
        if (!isSameMonth(savedStartDate, System.currentTimeMillis())) {
            Timber.tag(TAG).i("New month detected, resetting data usage at ${getCurrentMonthYear()}")
            resetDataUsage()
        }
    }

    /**
     * Compares year and month in the default time zone, so December 2023 and December 2024 differ.
     */
    private fun isSameMonth(time1: Long, time2: Long): Boolean {
        val calendar1 = Calendar.getInstance().apply { timeInMillis = time1 }
        val calendar2 = Calendar.getInstance().apply { timeInMillis = time2 }
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
    }

    private fun getCurrentMonthYear(): String {
        val calendar = Calendar.getInstance()
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val month = calendar.get(Calendar.MONTH) + 1 // Month is zero-indexed, so we add 1
        val year = calendar.get(Calendar.YEAR)
        return "$day/$month/$year" // Format as day/month/year
    }

    /**
     * Polls every five seconds and emits only after at least 1 MB has accumulated since the last
     * emission.
     */
    fun dataUsageFlow(): Flow<String> = flow {
        while (true) {
            val currentTotalBytes = getCurrentTotalBytes()
            // abs keeps the delta non-negative if the counters drop below the previous total.
            val delta = abs(currentTotalBytes - previousTotalBytes)

            if (delta >= MB_1) {
                // Updated before emitting so the same traffic is not counted again on the next
                // poll.
                previousTotalBytes = currentTotalBytes // Update to prevent duplicates

                // Formatted before lastMBUsage is increased.
                val currentUsage = getDataUsage()
                lastMBUsage += delta / MB_1.toDouble() // Accumulate the total data usage in MB

                // Save updated usage to SharedPreferences
                SharedPreferencesManager.saveDoubleValue(KEY_LAST_MB_USAGE, lastMBUsage)

                emit(currentUsage) // Emit only if a new MB is used
            }

            delay(FIVE_SECONDS) // Check every 5 seconds
        }
    }
}
