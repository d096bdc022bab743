package com.seldafen.app.assistant

import com.seldafen.core.wire.ReasonCode

/** Outcome of a local check of a single `connect` choice. */
internal sealed interface LocalPick {
    /**
     * Every case is a singleton except Refused, which carries its reason code.
     */
    data object Unavailable : LocalPick

    data object UnknownLocation : LocalPick

    /** Refused, with the reason code. */
    data class Refused(val code: ReasonCode) : LocalPick

    data object Started : LocalPick

    data object NeedsConsent : LocalPick
}
