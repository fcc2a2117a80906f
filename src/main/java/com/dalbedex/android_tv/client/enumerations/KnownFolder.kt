/*
 * Named standard user folders; the constants carry no values, only their names and order.
 */
package com.dalbedex.android_tv.client.enumerations

enum class KnownFolder {
        Contacts,
        Desktop,
        Documents,
        Downloads,
        Favorites,
        Links,
        Music,
        Pictures,
        SavedGames,
        SavedSearches,
        Videos;
}
