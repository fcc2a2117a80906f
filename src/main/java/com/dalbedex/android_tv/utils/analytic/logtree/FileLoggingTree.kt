/*
 * Persists Timber log calls to rotating text files in the app's external files directory, doing
 * all file work on one background thread. log filters and truncates on the caller's thread, then
 * queues a task that builds a record, and writeRecord opens or rotates the file through
 * ensureWriter before appending to it. The writer, file and byte-count fields are touched only
 * inside executor tasks, so file access runs serially. Records lost to the bounded queue are
 * counted in droppedRecords and reported as one warning line ahead of the next written record;
 * close queues a final flush and close, then shuts the executor down.
 */
package com.dalbedex.android_tv.utils.analytic.logtree

import android.content.Context
import android.util.Log
import com.dalbedex.android_tv.BuildConfig
import timber.log.Timber
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

class FileLoggingTree(
    context: Context
) : Timber.Tree(), Closeable {
    private val logDirectory = context.applicationContext.getExternalFilesDir(null)
    private val droppedRecords = AtomicInteger()
    /**
     * Called once for each task lost to a full queue; writeRecord later turns the running count
     * into a log line.
     */
    private val executor = newLogWriterExecutor(QUEUE_CAPACITY) {
        droppedRecords.incrementAndGet()
    }
    /**
     * SimpleDateFormat is not thread-safe, so both formatters are used only inside executor tasks.
     */
    private val timestampFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val fileNameFormatter = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US)

    private var currentLogFile: File? = null
    private var currentWriter: BufferedWriter? = null
    private var currentFileBytes: Long = 0L
    private var currentFileStartedAtMs: Long = 0L

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        // Timber skips log entirely unless the priority is INFO or above and ProductionLogPolicy
        // accepts the tag.
        return priority >= Log.INFO && ProductionLogPolicy.acceptsTag(tag)
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // The policy sees at most 512 characters of the message, while the stored message keeps up
        // to 16384.
        if (!ProductionLogPolicy.shouldPersist(priority, tag, message.take(512))) return
        if (executor.isShutdown) return

        // The timestamp is taken on the caller's thread, so time spent waiting in the queue does
        // not shift it.
        val timestampMs = System.currentTimeMillis()
        val boundedMessage = message.take(16384)
        // Any exception while submitting the task counts as one dropped record.
        runCatching {
            executor.execute {
                val record = ProductionLogRecordFactory.create(
                    timestampMs,
                    priority,
                    tag,
                    boundedMessage,
                    t
                )
                writeRecord(record)
                // Debug builds also echo each persisted record to logcat.
                if (BuildConfig.DEBUG) {
                    Log.println(priority, record.tag, record.message)
                }
            }
        }.onFailure { droppedRecords.incrementAndGet() }
    }

    fun flushAsync() {
        if (executor.isShutdown) return
        runCatching { executor.execute { currentWriter?.flush() } }
    }

    override fun close() {
        if (executor.isShutdown) return
        runCatching {
            executor.execute {
                runCatching { currentWriter?.flush() }
                runCatching { currentWriter?.close() }
                currentWriter = null
            }
        }
        executor.shutdown()
    }

    private fun writeRecord(record: ProductionLogRecord) {
        try {
            ensureWriter(record.timestampMs)
            // With no log directory there is no writer, so the record is skipped and the dropped
            // count stays pending.
            val writer = currentWriter ?: return

            // getAndSet clears the counter, so each loss is reported once; three lost records give
            // a single WARN line with count=3.
            val dropped = droppedRecords.getAndSet(0)
            if (dropped > 0) {
                appendLine(
                    writer = writer,
                    timestampMs = record.timestampMs,
                    priority = Log.WARN,
                    tag = INTERNAL_TAG,
                    message = "event=records_dropped count=$dropped reason=bounded-queue"
                )
            }

            appendLine(writer, record.timestampMs, record.priority, record.tag, record.message)
            record.throwableSummary?.let { summary ->
                writer.write(summary)
                writer.newLine()
                // Counts characters rather than encoded bytes, plus one for the newline.
                currentFileBytes += summary.length + 1L
            }
            // Flushing after every record puts each record in the file right away.
            writer.flush()
        } catch (error: Exception) {
            Log.e(INTERNAL_TAG, "Error writing production log.", error)
            // Dropping the writer after a failure makes the next record's ensureWriter open a new
            // file.
            closeWriterQuietly()
        }
    }

    private fun ensureWriter(nowMs: Long) {
        // A new file is opened when there is no writer, when the file is two hours old, or when it
        // has reached 2 MiB.
        val needsRotation = currentWriter == null ||
                nowMs - currentFileStartedAtMs >= ROTATION_INTERVAL_MS ||
                currentFileBytes >= MAX_LOG_FILE_BYTES
        if (!needsRotation) return

        closeWriterQuietly()

        val directory = logDirectory ?: return
        if (!directory.exists() && !directory.mkdirs()) return

        // Append mode with the starting size taken from file.length() keeps the byte count correct
        // if a file with this name already exists.
        val file = File(directory, "log_${fileNameFormatter.format(Date(nowMs))}.txt")
        currentLogFile = file
        currentWriter = BufferedWriter(
            OutputStreamWriter(FileOutputStream(file, true), StandardCharsets.UTF_8),
            WRITER_BUFFER_SIZE
        )
        currentFileStartedAtMs = nowMs
        currentFileBytes = file.length()

        // Keeps the 8 most recently modified log_ files, the new one included.
        removeExpiredLogFiles(directory, MAX_LOG_FILES)
    }

    private fun appendLine(
        writer: BufferedWriter,
        timestampMs: Long,
        priority: Int,
        tag: String?,
        message: String
    ) {
        val line = "${timestampFormatter.format(Date(timestampMs))} ${ProductionLogPolicy.priorityLabel(priority)}/${tag ?: "NoTag"}: $message"
        writer.write(line)
        writer.newLine()
        currentFileBytes += line.length + 1L
    }

    private fun closeWriterQuietly() {
        runCatching { currentWriter?.flush() }
        runCatching { currentWriter?.close() }
        currentWriter = null
        currentLogFile = null
        currentFileBytes = 0L
    }

    private fun removeExpiredLogFiles(directory: File, keep: Int) {
        directory
            .listFiles { file -> file.isFile && file.name.startsWith("log_") }
            ?.sortedByDescending { file -> file.lastModified() }
            ?.drop(keep)
            ?.forEach { file -> runCatching { file.delete() } }
    }

    private companion object {
        const val INTERNAL_TAG: String = "FileLoggingTree"
        const val QUEUE_CAPACITY: Int = 512
        const val MAX_LOG_FILES: Int = 8
        const val ROTATION_INTERVAL_MS: Long = 2L * 60L * 60L * 1_000L
        const val MAX_LOG_FILE_BYTES: Long = 2L * 1024L * 1024L
        const val WRITER_BUFFER_SIZE: Int = 16 * 1024
    }
}
