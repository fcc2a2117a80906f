/*
 * Holds four lowercase snake-case account status strings (unconfirmed, disabled, unknown, deleted)
 * as compile-time constants in a companion object.
 */
package com.dalbedex.android_tv.common.desktop

class AuthResponseMessagesConstants {
    companion object {
        const val GATEWAY_UNCONFIRMED_USER_MESSAGE: String = "unconfirmed_user"
        const val GATEWAY_ACCOUNT_DISABLED: String = "disabled_account"
        const val GATEWAY_UNKNOWN_USER_MESSAGE: String = "unknown_user"
        const val GATEWAY_DELETED_USER_MESSAGE: String = "deleted_user"
    }
}
