package com.seldafen.app.registry

import com.seldafen.core.wire.ReasonCode

/**
 * How a store receipt submission ended: the [outcome] word and, for a refusal, its [code].
 */
data class ReceiptOutcome(val outcome: String, val code: ReasonCode?)
