/*
 * Downloads an RSS document from the URL and pull-parses it into RssItem entries in document
 * order. One pass over parser events tracks whether it is inside an item and which tag is open. It
 * keeps the text of title, link, description and pubDate. Each closing item tag emits one entry
 * and resets the fields.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import java.net.URL

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Парсер RSS-ленты.
 */
internal class RssFeedParser(
    private val url: String
) {
    suspend fun parse(): List<RssItem> {
        val items = mutableListOf<RssItem>()
        var title = ""; var link = ""; var description = ""; var pubDate = ""
        var insideItem = false; var currentTag: String? = null

        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()

        // use closes the stream even if parsing throws; network and XML errors propagate to the
        // caller.
        URL(url).openStream().use { stream ->
            parser.setInput(stream, null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        currentTag = parser.name
                        // Only an opening item tag starts collecting, so channel-level title and
                        // link text is never emitted.
                        if (currentTag.equals("item", ignoreCase = true)) insideItem = true
                    }
                    // A later text event for the same tag overwrites the earlier one, and a tag
                    // that is absent leaves its field as an empty string.
                    XmlPullParser.TEXT -> if (insideItem) when (currentTag?.lowercase()) {
                        "title" -> title = parser.text
                        "link"  -> link  = parser.text
                        "description" -> description = parser.text
                        "pubdate" -> pubDate = parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name.equals("item", ignoreCase = true) && insideItem) {
                            items += RssItem(title, link, description, pubDate)
                            title = ""; link = ""; description = ""; pubDate = ""; insideItem = false
                        }
                        // Clearing the tag stops whitespace text between elements from overwriting
                        // the last field read.
                        currentTag = null
                    }
                }
                eventType = parser.next()
            }
        }
        return items
    }
}
