/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.dalbedex.android_tv.client.saLogic.systemManagement

class SystemManager
