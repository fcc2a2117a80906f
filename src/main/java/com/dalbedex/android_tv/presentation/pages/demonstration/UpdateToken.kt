/*
 * Asks the server interaction provider to update the token.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.dalbedex.android_tv.client.services.ServerInteractionProvider

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.refreshToken() = ServerInteractionProvider.updateToken()
