package com.seldafen.app.account

import com.seldafen.core.wire.ReasonCode

/** A failed number change and whether it can be retried. */
data class NumberChangeFailure(
    val code: ReasonCode,
    val reason: String?,
    val retryAtEpochSeconds: Long?,
) {
    /**
     * An "expired" reason is retryable whatever the code; otherwise only these three codes are.
     */
    val canRetry: Boolean
        get() = reason == "expired" ||
            code == ReasonCode.CP_UNREACHABLE ||
            code == ReasonCode.CP_INTERNAL ||
            code == ReasonCode.CP_RATE_LIMITED
}
