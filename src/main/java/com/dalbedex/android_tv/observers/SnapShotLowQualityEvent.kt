/*
 * Marker event type with no members beyond what BaseEvent provides.
 */
package com.dalbedex.android_tv.observers

class SnapShotLowQualityEvent : BaseEvent() {
}
