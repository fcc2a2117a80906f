/*
 * Singleton zero-argument function that does nothing, usable wherever an end action is expected.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

object NoOpAction : () -> Unit {
    override fun invoke() {
        // kein Effekt
    }
}
