package com.seldafen.app.health

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n

/**
 * Stable verdict-note ID catalog: note ids 0-24 map, in order, to
 * translated string resources.
 */
object VerdictNotes {

    /**
     * List position is the note id sent on the wire, so reordering or inserting entries changes
     * what existing ids mean.
     */
    private val IDS = listOf(
        R.string.netdiag_note_0,  R.string.netdiag_note_1,  R.string.netdiag_note_2,
        R.string.netdiag_note_3,  R.string.netdiag_note_4,  R.string.netdiag_note_5,
        R.string.netdiag_note_6,  R.string.netdiag_note_7,  R.string.netdiag_note_8,
        R.string.netdiag_note_9,  R.string.netdiag_note_10, R.string.netdiag_note_11,
        R.string.netdiag_note_12, R.string.netdiag_note_13, R.string.netdiag_note_14,
        R.string.netdiag_note_15, R.string.netdiag_note_16, R.string.netdiag_note_17,
        R.string.netdiag_note_18, R.string.netdiag_note_19, R.string.netdiag_note_20,
        R.string.netdiag_note_21, R.string.netdiag_note_22, R.string.netdiag_note_23,
        R.string.netdiag_note_24,
    )

    internal val COUNT: Int get() = IDS.size

    /** Translated phrase for a stable note id; null for unknown/out-of-range ids. */
    fun text(id: Int): String? {
        val ids = IDS
        // Negative ids and ids of 25 or more give null, so textFor("0, 7,x,99") yields only notes
        // 0 and 7.
        return ids.getOrNull(id)?.let { L10n.str(it) }
    }

    /** IDs from the wire string (`"0,7,21"`), mapped to translated strings
     *  in the given order; unknown ids skipped. */
    fun textFor(noteIds: String): List<String> =
        noteIds.split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .mapNotNull { text(it) }
}
