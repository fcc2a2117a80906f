/*
 * Runs shell commands as root by starting `su` processes, and collects diagnostics about whether
 * `su` exists and works. `execute` tries up to three `su` argument layouts in a fixed order, and
 * each attempt goes through `executeWithStrategy`. That method starts the process through
 * `processStarter`, polls it with `waitForExit` until it exits or the deadline passes, and buffers
 * its output up to a size cap. Failures are sorted into a `RootFailureReason` by matching text in
 * stderr or in the exception message. Only `SU_INVALID_SYNTAX` lets the next layout run; any other
 * outcome ends the attempt sequence. `runDiagnostics` runs plain `sh` probes first and then the
 * same kind of `su` loop with `id`.
 */
package com.dalbedex.android_tv.data.machine_actions

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Führt konkrete Shell-Befehle mit Root-Rechten über klassische Unix-`su`-Varianten aus.
 *
 * Diese Klasse kapselt die Verantwortung dafür, im Android-TV-Kontext über `su` in einen
 * Root-Shell-Kontext zu wechseln. Die Ausgabe (stdout/stderr) sowie der Exit-Code werden
 * zurückgegeben, um konkrete Befehlsfehler von generischen Ausführungsfehlern unterscheiden
 * zu können.
 *
 * - Der Timeout beendet hängende `su`-Prozesse.
 * - Jeder Aufruf von [execute] erzeugt Debug-Logs, inklusive Kommando-String, Exit-Code und stderr.
 */
class RootShellExecutor(
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val processStarter: (Array<String>) -> Process = { args -> Runtime.getRuntime().exec(args) }
) {
    // A zero or negative timeout throws IllegalArgumentException at construction, so every wait in
    // this class has a deadline in the future.
    init {
        require(timeoutMs > 0) { "timeoutMs must be positive" }
    }

    /**
     * Führt [command] mit klassischen Unix-`su`-Varianten aus.
     *
     * Strategie:
     * 1) zuerst `su -c <command>`
     * 2) wenn die `su`-Syntax nicht verstanden wird: `su 0 sh -c <command>`
     * 3) als letzte Variante: `su root sh -c <command>`
     */
    suspend fun execute(command: String): RootCommandResult = withContext(Dispatchers.IO) {
        // The command goes in as one array element, and exec with a String array passes elements
        // unsplit, so spaces in the command reach `-c` intact.
        val strategies = listOf(
            RootCommandStrategy("su-c", arrayOf("su", "-c", command)),
            RootCommandStrategy("su-0", arrayOf("su", "0", "sh", "-c", command)),
            RootCommandStrategy("su-root", arrayOf("su", "root", "sh", "-c", command))
        )

        Timber.tag(TAG).d("execute(): command=$command, strategies=${strategies.map { it.name }}")

        // Results are kept only so the last one can be returned once the loop runs out of layouts.
        val results = mutableListOf<RootCommandResult>()
        for (strategy in strategies) {
            val result = executeWithStrategy(command, strategy)
            results += result
            Timber.tag(TAG).d(
                "execute(): strategy=${strategy.name}, success=${result.success}, exitCode=${result.exitCode}, reason=${result.failureReason}, stdout=${result.stdout.cleanForLog()}, stderr=${result.stderr.cleanForLog()}, exception=${result.exception?.javaClass?.simpleName}:${result.exception?.message}"
            )

            // The first layout with exit code 0 wins, and later layouts are never started.
            if (result.success) {
                Timber.tag(TAG).d("execute(): command succeeded using strategy=${strategy.name}")
                return@withContext result
            }

            // Any failure other than SU_INVALID_SYNTAX ends the loop. For example, stderr
            // "Permission denied" maps to SU_PERMISSION_DENIED, and that result is returned
            // without trying `su 0`.
            if (!shouldTryNextSuStrategy(result)) {
                Timber.tag(TAG).w("execute(): stopping strategy loop. reason=${result.failureReason}")
                return@withContext result
            }
        }

        val lastResult = results.lastOrNull() ?: RootCommandResult(
            success = false,
            command = command,
            strategy = "none",
            failureReason = RootFailureReason.UNKNOWN
        )
        // Reaching this point means every layout reported SU_INVALID_SYNTAX, so the returned
        // result is the one from `su root`.
        Timber.tag(TAG).e("execute(): command failed with all strategies. command=$command, lastReason=${lastResult.failureReason}")
        lastResult
    }

    /**
     * Sammelt technische Root-Diagnosewerte für Android TV Debug-Ausgaben.
     */
    suspend fun runDiagnostics(probeRootAccess: Boolean = true): RootDiagnostics = withContext(Dispatchers.IO) {
        Timber.tag(TAG).d("runDiagnostics(): started. probeRootAccess=$probeRootAccess")
        // These probes use plain `sh` through executeNonRootShell and run whatever the value of
        // probeRootAccess.
        val whoAmI = executeNonRootShell("id")
        // `command -v` is tried first, and `which` runs only if it exits non-zero.
        val suPath = executeNonRootShell("command -v su || which su")
        // Errors for missing paths go to /dev/null, so the exit code may be non-zero while stdout
        // still lists the su binaries that do exist.
        val lsOutput = executeNonRootShell("ls -l /system/bin/su /system/xbin/su /sbin/su /vendor/bin/su /su/bin/su 2>/dev/null")
        Timber.tag(TAG).d("runDiagnostics(): app id=${whoAmI.stdout.cleanForLog()}")
        Timber.tag(TAG).d("runDiagnostics(): su path=${suPath.stdout.cleanForLog()}")
        Timber.tag(TAG).d("runDiagnostics(): su permissions=${lsOutput.stdout.cleanForLog()}")

        val suResults = mutableListOf<RootCommandResult>()
        // With probeRootAccess false no `su` process starts, strategyResults stays empty and
        // canRunRoot is false.
        if (probeRootAccess) {
            // Unlike execute, these layouts pass `id` to su directly instead of wrapping it in `sh
            // -c`.
            val suTestStrategies = listOf(
                RootCommandStrategy("diagnostic-su-c", arrayOf("su", "-c", "id")),
                RootCommandStrategy("diagnostic-su-0", arrayOf("su", "0", "id")),
                RootCommandStrategy("diagnostic-su-root", arrayOf("su", "root", "id"))
            )
            for (strategy in suTestStrategies) {
                val result = executeWithStrategy("id", strategy)
                suResults += result
                Timber.tag(TAG).d("runDiagnostics(): strategy=${result.strategy}, success=${result.success}, exitCode=${result.exitCode}, reason=${result.failureReason}, stdout=${result.stdout.cleanForLog()}, stderr=${result.stderr.cleanForLog()}, exception=${result.exception?.javaClass?.simpleName}:${result.exception?.message}")
                if (!shouldTryNextSuStrategy(result)) break
            }
        }

        // A probe counts as root only if it exits 0 and prints uid=0. An exit of 0 with
        // "uid=2000(shell)" leaves canRunRoot false.
        val diagnostics = RootDiagnostics(
            appId = whoAmI.stdout.trim(),
            suPath = suPath.stdout.trim(),
            suPermissions = lsOutput.stdout.trim(),
            canRunRoot = suResults.any { it.success && it.stdout.contains("uid=0") },
            strategyResults = suResults
        )

        Timber.tag(TAG).d("runDiagnostics(): finished. probeRootAccess=$probeRootAccess, diagnostics=$diagnostics")
        diagnostics
    }

    // Produces a result in one of three ways: a timeout result without an exit code, a result
    // built from the exit code and the buffered output, or a result built from a thrown exception.
    private suspend fun executeWithStrategy(command: String, strategy: RootCommandStrategy): RootCommandResult =
        withContext(Dispatchers.IO) {
            var process: Process? = null
            try {
                Timber.tag(TAG).d("executeWithStrategy(): strategy=${strategy.name}, args=${strategy.args.joinToString(" ")}")
                process = processStarter(strategy.args)
                // Closing stdin gives `su`, or the command, end-of-file right away if it reads
                // input, instead of leaving it waiting until the timeout.
                process.closeStdin()

                val stdoutBuffer = ByteArrayOutputStream()
                val stderrBuffer = ByteArrayOutputStream()
                // Output is drained on every poll so the child does not stall on a full pipe while
                // this side waits for it to exit.
                val completed = process.waitForExit(timeoutMs) {
                    process.inputStream.drainAvailableInto(stdoutBuffer)
                    process.errorStream.drainAvailableInto(stderrBuffer)
                }
                // On timeout the process is killed, and any output buffered so far is dropped from
                // the result.
                if (!completed) {
                    process.terminateAndClose()
                    Timber.tag(TAG).w("executeWithStrategy(): timed out. strategy=${strategy.name}, timeoutMs=$timeoutMs")
                    return@withContext RootCommandResult(
                        success = false,
                        command = command,
                        strategy = strategy.name,
                        timedOut = true,
                        failureReason = RootFailureReason.TIMEOUT
                    )
                }

                // A last drain after exit picks up bytes written between the final poll and the
                // exit.
                val exitCode = process.exitValue()
                process.inputStream.drainAvailableInto(stdoutBuffer)
                process.errorStream.drainAvailableInto(stderrBuffer)
                val stdout = stdoutBuffer.toString(Charsets.UTF_8.name())
                val stderr = stderrBuffer.toString(Charsets.UTF_8.name())
                // Stderr is classified only for non-zero exits. Exit 0 is always NONE, even when
                // stderr has text.
                val failureReason = if (exitCode == 0) RootFailureReason.NONE else classifyFailure(stderr, null)

                RootCommandResult(
                    success = exitCode == 0,
                    command = command,
                    strategy = strategy.name,
                    exitCode = exitCode,
                    stdout = stdout,
                    stderr = stderr,
                    failureReason = failureReason
                )
            } catch (ce: CancellationException) {
                // Laufenden su-Prozess beenden und die Cancellation weiterreichen.
                process?.terminateAndClose()
                throw ce
            } catch (e: Exception) {
                // Exceptions, for example from starting the process, are classified from their
                // message with the same rules as stderr, and the message is also stored as stderr.
                val failureReason = classifyFailure(e.message.orEmpty(), e)
                RootCommandResult(
                    success = false,
                    command = command,
                    strategy = strategy.name,
                    stderr = e.message.orEmpty(),
                    failureReason = failureReason,
                    exception = e
                )
            } finally {
                // Runs on every path, including after terminateAndClose. A second close of the
                // same stream is absorbed by runCatching.
                process?.closeStreams()
            }
        }

    // Differs from executeWithStrategy: output is read once after exit rather than while waiting,
    // and a non-zero exit is always COMMAND_FAILED without matching stderr text.
    private suspend fun executeNonRootShell(command: String): RootCommandResult {
        var process: Process? = null
        try {
            process = processStarter(arrayOf("sh", "-c", command))
            process.closeStdin()
            val completed = process.waitForExit(timeoutMs)
            if (!completed) {
                process.terminateAndClose()
                return RootCommandResult(
                    success = false,
                    command = command,
                    strategy = "sh",
                    timedOut = true,
                    failureReason = RootFailureReason.TIMEOUT
                )
            }
            val exitCode = process.exitValue()
            // Only bytes still available after exit are read, up to MAX_PROCESS_OUTPUT_BYTES per
            // stream.
            val stdout = process.inputStream.readAvailableText()
            val stderr = process.errorStream.readAvailableText()
            return RootCommandResult(
                success = exitCode == 0,
                command = command,
                strategy = "sh",
                exitCode = exitCode,
                stdout = stdout,
                stderr = stderr,
                failureReason = if (exitCode == 0) RootFailureReason.NONE else RootFailureReason.COMMAND_FAILED
            )
        } catch (ce: CancellationException) {
            process?.terminateAndClose()
            throw ce
        } catch (e: Exception) {
            return RootCommandResult(
                success = false,
                command = command,
                strategy = "sh",
                stderr = e.message.orEmpty(),
                failureReason = classifyFailure(e.message.orEmpty(), e),
                exception = e
            )
        } finally {
            process?.closeStreams()
        }
    }

    // Returns true once the process has exited and false when the deadline passes. delay suspends
    // instead of blocking, so cancellation can interrupt the wait. whileWaiting runs after each
    // wait, for example to read the output so the process never blocks on a full pipe.
    private suspend fun Process.waitForExit(timeoutMs: Long, whileWaiting: () -> Unit = {}): Boolean {
        // System.nanoTime is monotonic, so the deadline does not move if the wall clock changes.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (!hasExited()) {
            val remainingNanos = deadline - System.nanoTime()
            if (remainingNanos <= 0) return false
            // A remainder under one millisecond would round to delay(0). For example, 400_000 ns
            // left becomes 0 ms and is raised to 1.
            val remainingMs = TimeUnit.NANOSECONDS.toMillis(remainingNanos).coerceAtLeast(1)
            // Each sleep is 25 ms unless less time remains. With 10 ms left the last sleep is 10
            // ms, so the wait ends close to the deadline.
            val sliceMs = minOf(PROCESS_POLL_INTERVAL_MS, remainingMs)
            delay(sliceMs)
            whileWaiting()
        }
        return true
    }

    // Reads everything currently available. Bytes beyond MAX_PROCESS_OUTPUT_BYTES are read and dropped.
    private fun InputStream.drainAvailableInto(output: ByteArrayOutputStream) {
        // Read errors are swallowed, and the bytes already buffered stay in output.
        runCatching {
            val buffer = ByteArray(PROCESS_OUTPUT_BUFFER_SIZE)
            while (true) {
                val available = available()
                if (available <= 0) break
                val bytesRead = read(buffer, 0, minOf(available, buffer.size))
                if (bytesRead <= 0) break
                // Once the cap is reached, reading goes on and the bytes are dropped, so the pipe
                // keeps emptying. For example, at 65_000 buffered bytes a 4096-byte read writes
                // only 536.
                val room = MAX_PROCESS_OUTPUT_BYTES - output.size()
                if (room > 0) output.write(buffer, 0, minOf(bytesRead, room))
            }
        }
    }

    // exitValue throws IllegalThreadStateException while the process is still running, which
    // serves here as a check that does not block.
    private fun Process.hasExited(): Boolean {
        return try {
            exitValue()
            true
        } catch (_: IllegalThreadStateException) {
            false
        }
    }

    private fun Process.closeStdin() {
        runCatching { outputStream.close() }
    }

    private fun Process.terminateAndClose() {
        runCatching { destroy() }
        // destroyForcibly is used only if the process is still alive right after destroy. It is
        // looked up by reflection, and if the lookup or the call fails, runCatching swallows the
        // error.
        if (!hasExited()) {
            runCatching {
                val destroyForcibly = Process::class.java.getMethod("destroyForcibly")
                destroyForcibly.invoke(this)
            }
        }
        closeStreams()
    }

    private fun Process.closeStreams() {
        runCatching { outputStream.close() }
        runCatching { inputStream.close() }
        runCatching { errorStream.close() }
    }

    private fun InputStream.readAvailableText(): String {
        return runCatching {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(PROCESS_OUTPUT_BUFFER_SIZE)
            // Unlike drainAvailableInto, this stops reading at the cap and limits each read to the
            // room left. Any exception returns "" and discards bytes already read.
            while (output.size() < MAX_PROCESS_OUTPUT_BYTES) {
                val available = available()
                if (available <= 0) break
                val readCount = minOf(available, buffer.size, MAX_PROCESS_OUTPUT_BYTES - output.size())
                val bytesRead = read(buffer, 0, readCount)
                if (bytesRead <= 0) break
                output.write(buffer, 0, bytesRead)
            }
            output.toString(Charsets.UTF_8.name())
        }.getOrDefault("")
    }

    // Order matters because the checks are substring matches on stderr plus the exception message.
    // "Permission denied" must come before the bare "denied" check, and "not found" wins over
    // everything else. For example, "su: invalid uid/gid" gives SU_INVALID_SYNTAX.
    private fun classifyFailure(stderr: String, exception: Throwable?): RootFailureReason {
        val normalized = "$stderr ${exception?.message.orEmpty()}"
        return when {
            normalized.contains("No such file", ignoreCase = true) ||
                normalized.contains("not found", ignoreCase = true) -> RootFailureReason.SU_NOT_FOUND

            normalized.contains("Permission denied", ignoreCase = true) -> RootFailureReason.SU_PERMISSION_DENIED

            normalized.contains("invalid uid/gid", ignoreCase = true) ||
                normalized.contains("invalid option", ignoreCase = true) -> RootFailureReason.SU_INVALID_SYNTAX

            normalized.contains("denied", ignoreCase = true) -> RootFailureReason.SU_AUTH_DENIED
            // Unmatched text becomes UNKNOWN when an exception was thrown and COMMAND_FAILED for a
            // plain non-zero exit.
            exception != null -> RootFailureReason.UNKNOWN
            else -> RootFailureReason.COMMAND_FAILED
        }
    }

    // Both the execute loop and the diagnostics loop use this rule, so they stop at the same
    // outcomes.
    private fun shouldTryNextSuStrategy(result: RootCommandResult): Boolean {
        // Nur wenn die su-Variante die Syntax nicht versteht, wird die nächste Strategie probiert.
        return !result.success && result.failureReason == RootFailureReason.SU_INVALID_SYNTAX
    }

    // Only for log lines: newlines become spaces, and other characters are left unchanged.
    private fun String.cleanForLog(): String {
        return replace("\n", " ").trim()
    }

    // A data class compares array properties by reference, so equals and hashCode are overridden
    // to compare the contents of args.
    private data class RootCommandStrategy(
        val name: String,
        val args: Array<String>
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as RootCommandStrategy
            if (name != other.name) return false
            if (!args.contentEquals(other.args)) return false
            return true
        }

        override fun hashCode(): Int {
            var result = name.hashCode()
            // Combines the name hash and the content hash of args with the usual factor 31, which
            // matches the content-based equals.
            result = result * 31 + args.contentHashCode()
            return result
        }
    }

    private companion object {
        const val TAG = "RootShell"
        /**
         * Applies to each started process separately, not to a whole execute call that tries
         * several layouts.
         */
        const val DEFAULT_TIMEOUT_MS: Long = 5_000

        /** Polling-Intervall beim Warten auf den `su`-Prozess, ohne einen Thread zu blockieren. */
        const val PROCESS_POLL_INTERVAL_MS: Long = 25L

        /** Schutz gegen unendlich wachsende Ausgaben aus `su -c`. */
        const val MAX_PROCESS_OUTPUT_BYTES: Int = 64 * 1024

        /**
         * Each read takes at most 4 KiB, so filling the 64 KiB cap takes 16 full reads.
         */
        const val PROCESS_OUTPUT_BUFFER_SIZE: Int = 4 * 1024
    }
}
