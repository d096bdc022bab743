package com.seldafen.core.wire

/**
 * Separator-based text grouping, with caret mapping between the raw
 * (separator-free) text and its formatted form.
 */
object GroupedFormat {

    /** Inserts [separator] between [groupSize]-char chunks of [raw]. A
     *  non-positive [groupSize] leaves [raw] unseparated. */
    fun format(raw: String, groupSize: Int, separator: Char): String {
        // `chunked` throws for a non-positive size, so this guard keeps such input from failing.
        if (groupSize <= 0) return raw
        // For example, "ABCDEFG" with size 4 and '-' gives "ABCD-EFG".
        return raw.chunked(groupSize).joinToString(separator.toString())
    }

    /** Maps a caret position expressed as a raw-character count to the caret
     *  position in the formatted text. */
    fun caretOffset(formatted: String, rawCountBeforeCaret: Int, separator: Char): Int {
        if (rawCountBeforeCaret <= 0) return 0
        var seen = 0
        formatted.forEachIndexed { i, ch ->
            if (ch != separator) {
                seen += 1
                // This returns the index just after the Nth raw character, so the caret sits
                // before a following separator. For "ABCD-EFG", a count of 4 gives 4.
                if (seen >= rawCountBeforeCaret) return i + 1
            }
        }
        // A count beyond the raw characters places the caret at the end.
        return formatted.length
    }

    /**
     * Re-derives the formatted text and caret for a freshly edited buffer.
     *
     * [editedText] is the field content after the edit; [caretOffset] is where
     * the caret sits inside it. Counts the raw characters before the caret,
     * re-formats the whole buffer, and maps that count back to a caret
     * position in the formatted text.
     */
    fun reformat(
        editedText: String,
        caretOffset: Int,
        separator: Char,
        format: (String) -> String,
    ): Edit {
        val before = editedText.substring(0, caretOffset.coerceIn(0, editedText.length))
        // Formatting and then stripping the prefix keeps separators already in it out of the
        // count.
        val rawBefore = unformat(format(before), separator).length
        val formatted = format(editedText)
        return Edit(formatted, caretOffset(formatted, rawBefore, separator))
    }

    /** Strips [separator] characters from [formatted], recovering the raw form. */
    fun unformat(formatted: String, separator: Char): String =
        buildString { formatted.forEach { if (it != separator) append(it) } }

    /** Result of [reformat]: the separator-formatted buffer and the caret offset
     *  within it. */
    data class Edit(val text: String, val caret: Int)
}
