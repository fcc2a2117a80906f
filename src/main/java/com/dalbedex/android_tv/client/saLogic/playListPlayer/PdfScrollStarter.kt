/*
 * When invoked, starts PDF auto-scroll only if the flag is set and seconds are given, then always
 * shows the PDF view via hideAllViewsExcept.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

class PdfScrollStarter(
    private val enablePdfAutoScroll: Boolean,
    private val pdfScrollSeconds: Int?,
    private val player: PlaylistPlayer
) : () -> Unit {
    override fun invoke() {
        if (enablePdfAutoScroll) {
            pdfScrollSeconds?.let {
                // Seconds to milliseconds in Long arithmetic, e.g. 5 becomes 5000L.
                val scrollTime = it * 1000L
                player.pdfView?.startAutoScroll(scrollTime)
            }
        }
        player.hideAllViewsExcept(player.pdfView)
    }
}
