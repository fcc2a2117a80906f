package com.dalbedex.android_tv.client.enumerations

/**
complete set of states for content mode:
- None: no week plan
- Playlist: passive playlist logic
- Schedule: active week plan logic
- SingleApp: dedicated external app mode
*/
enum class ScreenContentMode {
    None,
    Playlist,
    Schedule,
    SingleApp;

    companion object {
        /**
         * Null or unrecognised names give None, the no week plan state.
         */
        fun fromName(name: String?): ScreenContentMode =
            entries.firstOrNull { it.name == name } ?: None
    }
}
