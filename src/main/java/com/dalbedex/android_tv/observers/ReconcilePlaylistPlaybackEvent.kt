/*
 * A BaseEvent subclass carrying no data; its type alone is the signal.
 */
package com.dalbedex.android_tv.observers

class ReconcilePlaylistPlaybackEvent : BaseEvent()
