/*
 * Lists the app pages a user flow can be on; AppUserFlow starts at Unknown.
 */
package com.dalbedex.android_tv.domain.repository

enum class AppPages {
    Configuration,
    Pairing,
    Waiting,
    Demonstration,

    Unknown
}
