/*
 * Steps a cursor through a fixed-size item list, wrapping to index 0 and adding a cycle on wrap.
 */
package com.dalbedex.android_tv.client.saLogic.playListPlayer

/** Deterministic child-generation cursor for a loaded shared-folder plan. */
object SplitSharedFolderCursor {
    fun advance(
        currentItemIndex: Int,
        currentCycle: Int,
        currentChildGeneration: Long,
        itemCount: Int,
    ): SplitSharedFolderCursorStep {
        // Zero or negative item counts throw IllegalArgumentException.
        require(itemCount > 0)
        val nextIndex = currentItemIndex + 1
        // Index -1 starts at item 0 without a new cycle; with 3 items, index 2 wraps to 0.
        val wrapped = currentItemIndex >= 0 && nextIndex >= itemCount
        return SplitSharedFolderCursorStep(
            itemIndex = if (nextIndex >= itemCount) 0 else nextIndex,
            cycle = if (wrapped) currentCycle + 1 else currentCycle,
            childGeneration = currentChildGeneration + 1,
            wrapped = wrapped,
        )
    }
}
