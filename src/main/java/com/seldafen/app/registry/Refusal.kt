package com.seldafen.app.registry

import com.seldafen.core.wire.ReasonCode

/**
 * A decoded refusal body: its typed [code], the envelope [error] token, the server's [reason]
 * word, and the numbers some refusals carry (retry time, seat counts, account digits).
 */
data class Refusal(
    val code: ReasonCode,
    val error: String?,
    val reason: String?,
    val retryAt: Long?,
    val seatsUsed: Long?,
    val seatsMax: Long?,
    val accountIdLast4: String?,
    val requestedAccountIdLast4: String?,
)
