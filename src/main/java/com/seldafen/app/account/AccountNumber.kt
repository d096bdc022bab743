package com.seldafen.app.account

import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.wire.GroupedFormat
import java.io.IOException

/**
 * Account-number presentation & input helpers: normalize -> validate -> format -> mask.
 * Numbers are shown/typed in 4-digit groups with ` ` separators.
 *
 * `normalize`/`isValid` delegate to `AppRegistry.accountNumber`. Grouping digits lives in
 * `com.seldafen.core.wire.GroupedFormat`; [reformat] delegates there.
 */
object AccountNumber {

    /**
     * format() and reformat() both use this character, so changing it changes the display and the
     * separators the caret logic steps over.
     */
    const val SEPARATOR = ' '

    /** Expected account-number length. */
    const val LENGTH = 32

    /** Normalized account number. Delegates to the registry. */
    fun normalize(input: String): String = AppRegistry.accountNumber(input).text

    /** Whether the number is valid after normalizing. Delegates to the registry. */
    fun isValid(number: String): Boolean = AppRegistry.accountNumber(number).valid

    /** Digits grouped in 4s with [SEPARATOR]. */
    fun format(number: String): String = GroupedFormat.format(number, 4, SEPARATOR)

    /** Last four characters (assumes a normalized input). */
    fun last4(number: String): String = number.takeLast(4)

    /**
     * Masked display: bullets (`•`, U+2022) for all but the last four digits, grouped in 4s.
     * An input of four or fewer characters is never masked.
     */
    fun masked(number: String): String {
        // Without the clamp, input shorter than four characters would give repeat() a negative
        // count, which throws. For a 32-character number, 28 bullets plus the last 4 characters
        // keep the full length.
        val bullets = "•".repeat((number.length - 4).coerceAtLeast(0))
        // Grouping the masked string the same way as format() keeps the visible last four in the
        // final group, e.g. 32 characters give eight groups of four.
        return GroupedFormat.format(bullets + number.takeLast(4), 4, SEPARATOR)
    }

    /**
     * Re-format an account-number text field's edited text, keeping the caret stable across the
     * separators this type inserts. Delegates to `GroupedFormat.reformat` with [normalizeAndFormat].
     */
    @Throws(IOException::class)
    fun reformat(editedText: String, caretOffset: Int): GroupedFormat.Edit =
        GroupedFormat.reformat(editedText, caretOffset, SEPARATOR, ::normalizeAndFormat)

    /** Normalize (registry) then group-format. */
    private fun normalizeAndFormat(text: String): String = format(normalize(text))
}
