package com.dalbedex.android_tv

import com.dalbedex.android_tv.host.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import timber.log.Timber
import java.io.File

/** J23: the file log MawiOriginApp plants keeps the lines of its tags, redacted, in rotating files. */
class FileLogTest : AppTest() {
    private val directory: File get() = host.app.getExternalFilesDir(null)!!
    private fun logFiles() = directory.listFiles { f -> f.name.startsWith("log_") }!!.sortedBy { it.name }
    // The logger may delete a listed file (rotation) before it is read.
    private fun logText() = logFiles().joinToString("") { runCatching { it.readText() }.getOrDefault("") }

    @Test
    fun keptTagsAreWrittenWithSecretsRedacted() {
        Timber.tag("MachineActionsPlanner").i("event=restart url=https://cdn.example.com/a?sig=abc token=0123456789abcdef0123 password=hunter2")
        Timber.tag("MachineActionsPlanner").d("event=debug_line")
        Timber.tag("OriginActivity").i("event=not_kept")

        assertTrue(host.runUntil(5_000) { "event=restart" in logText() })
        val text = logText()
        assertTrue(text, Regex("I/MawiOriginApp: main_process_started pid=\\d+").containsMatchIn(text))
        assertTrue(text, text.contains("I/MachineActionsPlanner: event=restart url=<url-host:cdn.example.com> token=<redacted> password=<redacted>"))
        assertFalse(text.contains("hunter2") || text.contains("0123456789abcdef0123") || text.contains("sig=abc"))
        assertFalse(text.contains("debug_line") || text.contains("not_kept"))
    }

    @Test
    fun filesRotatePastTwoMebibytesAndOnlyTheEightNewestStay() {
        assertTrue(host.runUntil(5_000) { logFiles().isNotEmpty() })
        val first = logFiles().single()
        val old = (1..9).map { n ->
            File(directory, "log_2000-01-0${n}_00-00-00-000.txt").apply { writeText("old $n\n"); setLastModified(946_684_800_000L + n * 86_400_000L) }
        }
        val line = "x".repeat(8_000)
        repeat(300) { Timber.tag("MachineAppRestart").i("event=fill n=$it $line") }

        assertTrue(host.runUntil(10_000) { "event=fill n=299 " in logText() })
        val files = logFiles()
        assertEquals(8, files.size)
        assertTrue(first.length() in 2L * 1024 * 1024..2L * 1024 * 1024 + 16 * 1024)
        assertEquals(old.drop(3).map { it.name }.toSet() + first.name, files.map { it.name }.toSet() - files.last().name)
        assertTrue("event=fill n=299 " in files.last().readText())
    }
}
