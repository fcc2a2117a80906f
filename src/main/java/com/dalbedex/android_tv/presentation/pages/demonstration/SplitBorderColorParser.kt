/*
 * Turns a color string in #RRGGBB, #AARRGGBB, rgb() or rgba() form into a packed ARGB Int. It
 * returns null for blank, unmatched or out-of-range input. It also formats such Ints back to hex
 * for logging.
 */
package com.dalbedex.android_tv.presentation.pages.demonstration

import java.util.Locale
import kotlin.math.roundToInt

internal object SplitBorderColorParser {

    private const val COLOR_CHANNEL_MAX = 255

    /**
     * Only six or eight hex digits match, because matchEntire needs the whole string, so other
     * lengths such as three digits fall through to null.
     */
    private val HEX_COLOR_PATTERN = Regex("#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})")

    /**
     * Each channel may have up to three digits, so values such as 300 still match and must be
     * rejected after parsing.
     */
    private val RGB_COLOR_PATTERN = Regex(
        pattern = "rgb\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*\\)",
        option = RegexOption.IGNORE_CASE
    )

    private val RGBA_COLOR_PATTERN = Regex(
        pattern = "rgba\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d*\\.?\\d+)\\s*\\)",
        option = RegexOption.IGNORE_CASE
    )

    private val COLOR_CHANNEL_RANGE = 0..COLOR_CHANNEL_MAX

    private const val OPAQUE_ALPHA_MASK = 0xFF shl 24
    private const val RGB_COLOR_MASK = 0xFFFFFF
    private const val RGB_HEX_LENGTH = 6
    private const val ALPHA_SHIFT = 24
    private const val RED_SHIFT = 16
    private const val GREEN_SHIFT = 8

    fun parse(rawColor: String?): Int? {
        // Trimming comes first, so padded input still matches, while null or blank input returns
        // null at once.
        val value = rawColor?.trim()?.takeIf(String::isNotEmpty) ?: return null

        HEX_COLOR_PATTERN.matchEntire(value)?.let { match ->
            val hex = match.groupValues[1]
            return runCatching {
                // Six digits get full alpha, so #FF0000 becomes 0xFFFF0000. Eight digits are
                // parsed as a Long because values like 80FF0000 exceed Int.MAX_VALUE, and toInt
                // then keeps the low 32 bits, giving 0x80FF0000.
                if (hex.length == RGB_HEX_LENGTH) hex.toInt(radix = 16) or OPAQUE_ALPHA_MASK
                else hex.toLong(radix = 16).toInt()
            }.getOrNull()
        }

        RGB_COLOR_PATTERN.matchEntire(value)?.let { match ->
            val channels = match.groupValues.drop(1).map(String::toInt)
            // If any channel is above 255, as in rgb(300,0,0), the result is null.
            return channels
                .takeIf { channels.all { channel -> channel in COLOR_CHANNEL_RANGE } }
                ?.let { packColor(COLOR_CHANNEL_MAX, it[0], it[1], it[2]) }
        }

        RGBA_COLOR_PATTERN.matchEntire(value)?.let { match ->
            val channels = match.groupValues.slice(1..3).map(String::toInt)
            val alpha = match.groupValues[4].toFloatOrNull()
            return if (channels.all { channel -> channel in COLOR_CHANNEL_RANGE } && alpha != null && alpha in 0f..1f) {
                // Alpha in 0..1 is scaled to 0..255 with rounding, so rgba(255,0,0,0.5) gets alpha
                // 128 and packs to 0x80FF0000.
                packColor((alpha * COLOR_CHANNEL_MAX).roundToInt(), channels[0], channels[1], channels[2])
            } else {
                null
            }
        }

        return null
    }

    fun formatForLog(color: Int): String {
        // ushr keeps the alpha byte unsigned, so an opaque color gives 255 rather than a negative
        // value.
        val alpha = color ushr ALPHA_SHIFT
        // Opaque colors print as six digits, so 0xFFFF0000 becomes #FF0000, while any other alpha
        // is kept, as in #80FF0000.
        return if (alpha == COLOR_CHANNEL_MAX) {
            "#%06X".format(Locale.US, color and RGB_COLOR_MASK)
        } else {
            "#%08X".format(Locale.US, color)
        }
    }

    private fun packColor(alpha: Int, red: Int, green: Int, blue: Int): Int {
        // Infix calls run left to right, so alpha is shifted before the channels are ORed in. Each
        // argument must be within 0..255, or its bits spill into the next channel.
        return alpha shl ALPHA_SHIFT or
                (red shl RED_SHIFT) or
                (green shl GREEN_SHIFT) or
                blue
    }
}
