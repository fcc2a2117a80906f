/*
 * Holds an optional Format and URL as a value: two instances are equal when both fields match.
 */
package com.belnotor.kotlinyoutubeextractor

class YtFile(val meta: Format?, val url: String?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as YtFile
        if (meta != other.meta) return false
        return url == other.url
    }

    override fun hashCode(): Int {
        // Null fields hash as 0, so two all-null instances stay equal and hash alike.
        var result = meta?.hashCode() ?: 0
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "YtFile{format=$meta, url='$url'}"
}
