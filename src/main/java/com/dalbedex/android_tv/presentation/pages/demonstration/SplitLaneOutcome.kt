package com.dalbedex.android_tv.presentation.pages.demonstration

/**
 * Фиксирует исход подготовки одной половины split-композиции.
 */
enum class SplitLaneOutcome { Pending, Ready, Error }
