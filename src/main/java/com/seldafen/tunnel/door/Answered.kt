package com.seldafen.tunnel.door

import com.seldafen.core.wire.FamilyPlan
import com.seldafen.core.wire.ReasonCode

/** Decoded answer: the doc plus facts callers need, or a refusal. */
sealed interface Answered {
    data class Accepted(
        val doc: String,
        val family: FamilyPlan,
        val facts: AnswerFacts,
        /** The raw answer JSON. */
        val answer: String,
        val bytesUsed: Long?,
    ) : Answered {
        /**
         * Replaces the generated toString, which would otherwise print the doc and the raw answer
         * JSON.
         */
        override fun toString() = "Accepted(redacted)"
    }

    data class Refused(val code: ReasonCode) : Answered
}
