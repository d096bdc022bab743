package com.seldafen.app.tv

import com.seldafen.app.connect.TvReasonCopy
import com.seldafen.core.state.RepairPresentation

/**
 * Pure decision for the TV connect screen's context line. Exhaustively `when`'d (no else) so a new
 * [RepairPresentation.TileKind] must be classified here.
 *
 * - Fault → a short suggested-action line from [TvReasonCopy.shortHeadline] for the fault's code.
 * - Healthy → the elapsed time when known, else [Content.Details].
 * - Checking / Idle → [Content.Details].
 */
internal object TvConnectLine {
    sealed interface Content {
        data class SuggestedAction(val text: String) : Content
        data class Elapsed(val text: String) : Content
        data object Details : Content
    }

    /**
     * entitled only affects the Fault copy. Callers that omit it get the non-entitled headline.
     */
    fun decide(tileKind: RepairPresentation.TileKind, elapsedText: String?, entitled: Boolean = false): Content = when (tileKind) {
        is RepairPresentation.TileKind.Fault -> Content.SuggestedAction(
            TvReasonCopy.shortHeadline(tileKind.entry.code, entitled),
        )
        // Only null falls back to Details. An empty elapsedText still yields Elapsed with empty
        // text.
        RepairPresentation.TileKind.Healthy -> elapsedText?.let(Content::Elapsed) ?: Content.Details
        RepairPresentation.TileKind.Checking, RepairPresentation.TileKind.Idle -> Content.Details
    }
}
