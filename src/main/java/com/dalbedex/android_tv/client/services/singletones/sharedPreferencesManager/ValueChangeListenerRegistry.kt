/*
 * Keeps listeners per key and delivers value changes to them asynchronously through one unbounded
 * queue. notify copies a key's current listeners and enqueues that copy, so a later add or remove
 * leaves a pending delivery unchanged. One coroutine on the given scope drains the queue in order,
 * and an Exception from one listener goes to onListenerError without stopping the rest.
 */
package com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class ValueChangeListenerRegistry<L : Any>(
    scope: CoroutineScope,
    private val notifyListener: (L, String, String) -> Unit,
    private val onListenerError: (String, L, Exception) -> Unit,
    private val onDispatchError: (String, Throwable) -> Unit
) {
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<L>>()
    private val notifications = Channel<Notification<L>>(Channel.UNLIMITED)

    init {
        // Delivers queued notifications one after another on the given scope.
        scope.launch {
            for (notification in notifications) {
                notification.listeners.forEach { listener ->
                    try {
                        notifyListener(listener, notification.key, notification.newValue)
                    } catch (e: Exception) {
                        onListenerError(notification.key, listener, e)
                    }
                }
            }
        }
    }

    fun add(listener: L, vararg keys: String) {
        // addIfAbsent keeps a listener registered at most once per key, so adding it twice under
        // one key still yields one call per change.
        keys.forEach { key ->
            listeners.computeIfAbsent(key) { CopyOnWriteArrayList() }.addIfAbsent(listener)
        }
    }

    fun remove(listener: L, vararg keys: String) {
        keys.forEach { key ->
            listeners[key]?.remove(listener)
        }
    }

    fun notify(key: String, newValue: String) {
        val snapshot = listeners[key]?.toList().orEmpty()
        // A key with no listeners enqueues nothing.
        if (snapshot.isEmpty()) return

        val result = notifications.trySend(Notification(key, newValue, snapshot))
        // With an unlimited buffer, trySend fails only once the channel is closed; the fallback
        // exception covers a failure that carries no cause.
        if (result.isFailure) {
            onDispatchError(
                key,
                result.exceptionOrNull() ?: IllegalStateException("Preference notification channel is closed")
            )
        }
    }

    private data class Notification<L : Any>(
        val key: String,
        val newValue: String,
        val listeners: List<L>
    )
}
