/*
 * Two-state account flag, with Disabled declared first so its ordinal is 0.
 */
package com.dalbedex.android_tv.client.enumerations

enum class AccountStatus {
    Disabled,
    Enabled
}
