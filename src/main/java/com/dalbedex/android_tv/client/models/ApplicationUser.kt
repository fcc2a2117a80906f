package com.dalbedex.android_tv.client.models

/**
 * The server user that owns a playlist (JSON "User"). The app reads none of its fields; it only
 * keeps the object and leaves it out of playlist snapshots by its type.
 */
class ApplicationUser
