package com.dalbedex.android_tv

import android.util.Log
import com.dalbedex.android_tv.utils.analytic.logtree.ProductionLogPolicy.sanitize
import com.dalbedex.android_tv.utils.analytic.logtree.ProductionLogPolicy.shouldPersist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the file log (J23): which lines are kept, and what is redacted from them. */
class ProductionLogPolicyTest {
    /**
     * Each kept tag has its own rule. SchedulePlayback keeps a line only with a whole event=start
     * token, and other events are dropped. MachineActionsPlanner keeps any text, but only from
     * INFO up. SignalRLogger keeps only WARN and above. A tag with no rule, or a null tag, is
     * never kept, even at ERROR.
     */
    @Test
    fun eachKeptTagKeepsOnlyItsEventsAtInfoOrAbove() {
        assertTrue(shouldPersist(Log.INFO, "SchedulePlayback", "schedule=3 event=start playlist=1"))
        assertFalse(shouldPersist(Log.INFO, "SchedulePlayback", "event=tick"))
        // The trailing comma makes a different token, so a plain prefix match on event=start would
        // wrongly keep this line.
        assertFalse(shouldPersist(Log.INFO, "SchedulePlayback", "event=start,"))
        assertFalse(shouldPersist(Log.DEBUG, "MachineActionsPlanner", "event=restart"))
        assertTrue(shouldPersist(Log.INFO, "MachineActionsPlanner", "anything"))
        assertFalse(shouldPersist(Log.INFO, "SignalRLogger", "connected"))
        assertTrue(shouldPersist(Log.WARN, "SignalRLogger", "connection lost"))
        assertTrue(shouldPersist(Log.INFO, "WebViewDiag", "event=page_finished viewId=1"))
        assertFalse(shouldPersist(Log.INFO, "WebViewDiag", "event=progress viewId=1"))
        // SignalRService and MawiOriginApp are filtered by message: only the named request and
        // process-start lines are kept, and other INFO lines are dropped.
        assertTrue(shouldPersist(Log.INFO, "SignalRService", "GetScheduleData request: ctx"))
        assertFalse(shouldPersist(Log.INFO, "SignalRService", "onEvent_ChangeScreen"))
        assertTrue(shouldPersist(Log.INFO, "MawiOriginApp", "main_process_started pid=1"))
        assertFalse(shouldPersist(Log.INFO, "MawiOriginApp", "onCreate() was called"))
        assertFalse(shouldPersist(Log.ERROR, "OriginActivity", "event=start"))
        assertFalse(shouldPersist(Log.ERROR, null, "event=start"))
    }

    /**
     * A URL shrinks to its host. User info, port, path, query and fragment all go, whether it
     * starts with a scheme, with www, or with an IP and port. A bare host with none of these is
     * left as written.
     */
    @Test
    fun addressesAndSecretsAreRedacted() {
        assertEquals("GET <url-host:cdn.example.com> done", sanitize("GET https://user:pw@cdn.example.com:8443/a/b?token=abc#x done"))
        assertEquals("open <url-host:example.com>", sanitize("open www.example.com/path?q=1"))
        assertEquals("open <url-host:192.168.1.20>", sanitize("open 192.168.1.20:8080/api/x"))
        assertEquals("host example.com", sanitize("host example.com"))
        // Header values are redacted whole, so everything after the colon goes, not just the first
        // word.
        assertEquals("Authorization: <redacted>", sanitize("Authorization: Bearer abc.def.ghi"))
        assertEquals("sent Bearer <redacted>", sanitize("sent Bearer abcdefghijklmnop0123"))
        assertEquals("Cookie: <redacted>", sanitize("Cookie: a=b; c=d"))
        assertEquals("{\"access_token\":\"<redacted>\"}", sanitize("{\"access_token\":\"abcdefghijklmnop0123\"}"))
        // This stays unchanged, so the key token= alone does not trigger redaction, unlike
        // password, api_key and client-secret below.
        assertEquals("token=short", sanitize("token=short"))
        assertEquals("password=<redacted> api_key: <redacted>, client-secret=<redacted>", sanitize("password=hunter2 api_key: K-1, client-secret=s3"))
    }
}
