package com.dalbedex.android_tv.common

import java.util.LinkedList

import timber.log.Timber

/**
 * SnapshotHolder - Holds snapshot images in memory.
 */
object SnapshotHolder {
    private val images = LinkedList<String>()
    /**
     * The buffer holds at most two images, and the third add drops the oldest one.
     */
    private const val MAX_SIZE = 2

    /**
     * Saves base64-encoded image to the ring buffer.
     * Removes oldest item if buffer is full.
     */
    @Synchronized
    fun addImage(base64Image: String) {
        Timber.tag(TAG).i("addImage() called")

        // A removal happens only when the buffer is already full, so the size never goes above
        // MAX_SIZE.
        if (images.size >= MAX_SIZE) {
            images.removeFirst()
        }

        images.addLast(base64Image)
    }

    /**
     * Returns the last saved image or null if no images available.
     */
    @Synchronized
    fun getLastImage(): String? {
        // Returns null while the buffer is still empty, which is the case until the first addImage
        // call.
        return images.lastOrNull()
    }

    const val TAG = "SnapshotHolder"
}
