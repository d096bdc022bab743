package com.seldafen.app.assistant

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n

/**
 * Owner copy for a server denial: the code arrives without its "cp." prefix, e.g. "rate_limited".
 */
object AskRefusalCopy {
    data class Entry(val headline: String)

    /** Known codes get their own line; any other code is named in the fallback line. */
    fun of(code: String?): Entry = Entry(
        when (code) {
            null -> L10n.str(R.string.ask_refusal_fallback_no_code)
            "ask_disabled" -> L10n.str(R.string.ask_refusal_ask_disabled)
            "ask_limit_reached" -> L10n.str(R.string.ask_refusal_ask_limit_reached)
            "ask_policy_denied" -> L10n.str(R.string.ask_refusal_ask_policy_denied)
            "ask_proof_insufficient" -> L10n.str(R.string.ask_refusal_ask_proof_insufficient)
            "rate_limited" -> L10n.str(R.string.ask_refusal_rate_limited)
            else -> L10n.str(R.string.ask_refusal_fallback_with_code, code)
        },
    )
}
