/*
 * Immutable result of one cursor advance; childGeneration rises by one every step.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

data class SplitSharedFolderCursorStep(
    val itemIndex: Int,
    val cycle: Int,
    val childGeneration: Long,
    val wrapped: Boolean,
)
