package com.dalbedex.android_tv.observers

/**
 * A base class for creating event objects that can be used with the observer pattern.
 * This allows subclasses to define specific events that can be observed and handled by observers.
 */
open class BaseEvent
