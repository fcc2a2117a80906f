package com.dalbedex.android_tv.client.saLogic.playListPlayer

object PlaybackState {
    private var currentItem: PlaybackItem? = null
    private var thumbnails = mutableListOf<String>()

    fun startDisplay(item: PlaybackItem) {
        currentItem = item
        // A new list is assigned rather than cleared, so a list handed out earlier keeps its
        // thumbnails.
        thumbnails = mutableListOf() // reset the thumbnails when we start a new item
    }

    fun setItemThumbnail(thumbnail: String) {
        thumbnails.add(thumbnail)
    }
}
