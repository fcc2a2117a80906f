/*
 * Subclasses TypeToken to keep the full Schedule type for Gson.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import com.google.gson.reflect.TypeToken
import com.dalbedex.android_tv.client.models.Schedule

private class ScheduleTypeToken : TypeToken<Schedule>()
