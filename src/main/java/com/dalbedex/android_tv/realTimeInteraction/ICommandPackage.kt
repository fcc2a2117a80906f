/*
 * A contract with two mutable notification texts and a suspending Action that returns Boolean.
 */
package com.dalbedex.android_tv.realTimeInteraction

interface ICommandPackage {
    var notifyIconTitle: String
    var notifyIconText: String

    suspend fun Action(): Boolean
}
