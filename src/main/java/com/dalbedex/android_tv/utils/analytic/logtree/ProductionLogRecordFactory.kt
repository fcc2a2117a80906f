/*
 * Builds ProductionLogRecord values whose message, tag and throwable text are length-bounded and
 * passed through ProductionLogPolicy.sanitize. Input is cut to twice the message limit before
 * sanitizing, and cut again to the final limit afterward because redaction changes the length. A
 * throwable becomes a short text trace covering at most three links of its cause chain.
 */
package com.dalbedex.android_tv.utils.analytic.logtree

object ProductionLogRecordFactory {
    const val MAX_MESSAGE_LENGTH = 8 * 1024
    const val MAX_THROWABLE_SUMMARY_LENGTH = 8 * 1024

    private const val MAX_SANITIZE_INPUT_LENGTH = MAX_MESSAGE_LENGTH * 2
    private const val MAX_TYPE_LENGTH = 200
    private const val MAX_THROWABLE_MESSAGE_LENGTH = 512
    private const val MAX_CAUSE_DEPTH = 3
    private const val MAX_STACK_FRAMES_PER_CAUSE = 10
    private const val MAX_STACK_FRAME_LENGTH = 300
    private const val MAX_TAG_LENGTH = 80

    fun create(
        timestampMs: Long,
        priority: Int,
        tag: String?,
        message: String,
        throwable: Throwable?
    ): ProductionLogRecord {
        // Line breaks are escaped after sanitizing so the message stays on one line; each escape
        // adds a character, which is why the final take comes last.
        val safeMessage = ProductionLogPolicy.sanitize(message.take(MAX_SANITIZE_INPUT_LENGTH))
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .take(MAX_MESSAGE_LENGTH)

        return ProductionLogRecord(
            timestampMs = timestampMs,
            priority = priority,
            tag = tag?.take(MAX_TAG_LENGTH),
            message = safeMessage,
            throwableSummary = throwable?.let(::boundedThrowableSummary)
        )
    }

    /**
     * Builds text shaped like a stack trace: type, optional message, up to ten frames and a "... N
     * more" line, then a "Caused by:" block for each further cause.
     */
    private fun boundedThrowableSummary(error: Throwable): String {
        val summary = StringBuilder()
        var current: Throwable? = error
        var index = 0

        // Stops after three throwables or once the text reaches the summary limit.
        while (current != null && index < MAX_CAUSE_DEPTH && summary.length < MAX_THROWABLE_SUMMARY_LENGTH) {
            val currentError = current
            if (index > 0) summary.append("Caused by: ")

            summary.append(currentError.javaClass.name.take(MAX_TYPE_LENGTH))
            // message, stackTrace and cause are read inside runCatching, so an accessor that
            // throws counts as absent rather than failing the log call.
            val message = runCatching { currentError.message }.getOrNull()
            if (!message.isNullOrBlank()) {
                summary
                    .append(": ")
                    .append(
                        message.take(MAX_THROWABLE_MESSAGE_LENGTH)
                            .replace('\r', ' ')
                            .replace('\n', ' ')
                    )
            }
            summary.append('\n')

            val stackFrames = runCatching { currentError.stackTrace }.getOrDefault(emptyArray())
            val frameCount = minOf(stackFrames.size, MAX_STACK_FRAMES_PER_CAUSE)
            repeat(frameCount) { frameIndex ->
                summary
                    .append("\tat ")
                    .append(
                        stackFrames[frameIndex].toString()
                            .take(MAX_STACK_FRAME_LENGTH)
                            .replace('\r', ' ')
                            .replace('\n', ' ')
                    )
                    .append('\n')
            }
            // E.g. 25 frames print the first 10, then "... 15 more".
            if (stackFrames.size > frameCount) {
                summary
                    .append("\t... ")
                    .append(stackFrames.size - frameCount)
                    .append(" more\n")
            }

            // A self-referencing cause ends the chain.
            current = runCatching { currentError.cause }
                .getOrNull()
                ?.takeIf { it !== currentError }
            index++
        }

        // current is still non-null when the loop stopped on depth or length with causes left.
        if (current != null) summary.append("... cause chain truncated\n")
        // Sanitized like messages, but the summary keeps its real newlines.
        return ProductionLogPolicy.sanitize(summary.toString().take(MAX_SANITIZE_INPUT_LENGTH))
            .take(MAX_THROWABLE_SUMMARY_LENGTH)
    }
}
