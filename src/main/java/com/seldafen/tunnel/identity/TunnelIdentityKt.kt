package com.seldafen.tunnel.identity

import com.seldafen.core.wire.ReasonCode

/**
 * The `ReasonCode` from a send's outcome.
 *
 * Non-null only for a `Sent` answer with an error status ([SentResponse.status] ≥ 300),
 * parsed from the response body. Any other outcome, or a 2xx answer, gives null.
 */
fun answerCodeOf(outcome: SendOutcome): ReasonCode? {
    val response = (outcome as? SendOutcome.Sent)?.response ?: return null
    // Any status below 300, not only 2xx, yields null; 300 and above are parsed.
    if (response.status < 300) return null
    return ReasonCode.fromErrorBody(response.body)
}
