/*
 * Holds one RSS entry's title, link, description and date, each of which may be null.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

data class RssItem(
    val title: String?,
    val link: String?,
    val description: String?,
    val pubDate: String?
)
