/*
 * Declares an empty class with no members that does not extend BaseEvent.
 */
package com.dalbedex.android_tv.observers.event

class AddPlaylist
