package com.dalbedex.android_tv.client.services.singletones

/**
 * Where the playlist that FileLoader is told to play comes from.
 */
enum class PreparationInputKind {
    /**
     * The only kind: the playlist the schedule chose.
     */
    SCHEDULED
}
