package com.dalbedex.android_tv.client.services.singletones

import com.dalbedex.android_tv.client.services.singletones.health.Pong
import com.dalbedex.android_tv.client.services.singletones.health.Probe

// Suspends until the probe's pong arrives.
internal suspend fun awaitPong(probe: Probe): Pong = probe.completion.await()
