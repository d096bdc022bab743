package com.seldafen.app.connect

import com.seldafen.core.wire.ReasonCode

/**
 * TV-surface adaptation of [ReasonCopy]: returns a short headline-length derivative
 * of the full reason copy. It never edits [ReasonCopy]; it only shortens for display.
 */
object TvReasonCopy {

    /**
     * A concise headline for a denial reason. Uses the first sentence of the full
     * detail, cut to the first [wordBudget] words with an ellipsis if it is still
     * too long.
     */
    fun shortHeadline(
        code: ReasonCode,
        entitled: Boolean = false,
        wordBudget: Int = 6,
    ): String {
        val full = ReasonCopy.detail(code, entitled)
        // Take the first sentence only, also stopping at an em-dash clause.
        val firstSentence = full.substringBefore(". ").substringBefore(" — ")
        // Splits on single spaces only, so repeated spaces yield empty entries that count toward
        // the budget. If no ". " occurs, the whole detail is the sentence.
        val words = firstSentence.split(" ")
        return if (words.size <= wordBudget) {
            firstSentence.trimEnd('.', ',')
        } else {
            // Example: an 8-word sentence with a budget of 6 keeps the first 6 words plus "…".
            // Trimming first avoids ".…".
            words.take(wordBudget).joinToString(" ").trimEnd('.', ',') + "…"
        }
    }
}
