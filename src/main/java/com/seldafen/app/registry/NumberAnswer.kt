package com.seldafen.app.registry

import com.seldafen.core.wire.ReasonCode

/**
 * What a link preview said about one held account number, as it crosses to
 * `app.number_recovery_step`: the [kind] word and, for a refusal, the reason [code] id.
 */
data class NumberAnswer(val kind: String, val code: String? = null) {
    companion object {
        /** The number previewed as linkable. */
        val OK = NumberAnswer("ok")

        /** The preview failed without a usable reason. */
        val FAILED = NumberAnswer("failed")

        /** The preview was refused with [code]. */
        fun refused(code: ReasonCode): NumberAnswer = NumberAnswer("refused", code.id)
    }
}
