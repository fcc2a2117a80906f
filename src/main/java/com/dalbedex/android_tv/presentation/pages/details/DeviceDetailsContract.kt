/*
 * Declares the details page contract as an empty class with no members.
 */
package com.dalbedex.android_tv.presentation.pages.details

class DeviceDetailsContract
