/*
 * Reads the page's loading state with one JavaScript call and turns the result into a
 * MawiPageReadiness. SCRIPT returns a bitmask built from the private flag constants, and parse
 * decodes that mask into one state plus a document-complete flag. A null or non-numeric result
 * becomes UNAVAILABLE, with documentComplete set to false.
 */
package com.dalbedex.android_tv.presentation.components.browser

internal object MawiPageProbe {
    private const val COMPLETE = 1
    private const val SCREEN = 2
    private const val LOADING = 4
    private const val IMAGE = 8
    private const val MONITOR = 16
    private const val BOOTSTRAP_LOADING = 32

    /**
     * The BOOTSTRAP_LOADING bit is set only when app-root has no ng-version attribute, has no
     * child elements, and its whitespace-stripped text is exactly "Loading..." or "Loading…".
     */
    const val SCRIPT =
        "(function(){var s=document.querySelector('full-screen');" +
        "var r=document.querySelector('app-root');" +
        "var t=r&&(r.textContent||'').replace(/\\s/g,'');" +
        "var b=!s&&r&&!r.hasAttribute('ng-version')&&r.childElementCount===0&&(t==='Loading...'||t==='Loading\u2026');" +
        "var l=s&&s.querySelector('.card-monitor.loading');var i=s&&s.querySelector('img');" +
        "var m=s&&s.querySelector('monitor');return (document.readyState==='complete'?$COMPLETE:0)|" +
        "(s?$SCREEN:0)|(l?$LOADING:0)|(i?$IMAGE:0)|(m?$MONITOR:0)|(b?$BOOTSTRAP_LOADING:0);})()"

    fun parse(result: String?): MawiPageReadiness {
        val flags = result?.toIntOrNull() ?: return MawiPageReadiness(MawiPageState.UNAVAILABLE, false)
        // The checks run in priority order. For example, "11" (COMPLETE|SCREEN|IMAGE) gives IMAGE,
        // while "3" gives SCREEN_EMPTY because the MONITOR bit is clear.
        val state = when {
            flags and BOOTSTRAP_LOADING != 0 -> MawiPageState.BOOTSTRAP_LOADING
            flags and LOADING != 0 -> MawiPageState.LOADING
            flags and IMAGE != 0 -> MawiPageState.IMAGE
            flags and SCREEN != 0 && flags and MONITOR == 0 -> MawiPageState.SCREEN_EMPTY
            flags and SCREEN != 0 -> MawiPageState.SCREEN_OTHER
            else -> MawiPageState.NO_SCREEN
        }
        return MawiPageReadiness(state, flags and COMPLETE != 0)
    }
}
