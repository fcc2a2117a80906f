package com.dalbedex.android_tv.client.models

/**
 * A tag the server attaches to a monitor (JSON "MonitorTags"). The app reads none of its fields.
 */
class MonitorTag
