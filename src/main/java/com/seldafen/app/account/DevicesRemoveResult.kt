package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy
import com.seldafen.core.wire.ReasonCode

/** Outcome of a device removal. */
sealed interface DevicesRemoveResult {
    /**
     * Remove success.
     *
     * @property removed Whether the device was removed.
     * @property platform The row's `platform` label, or null.
     * @property nickname Current user nickname, or null.
     * @property seatsUsed Devices now counted against [seatsMax].
     * @property seatsMax Device-seat ceiling.
     * @property removalsLeftToday Self-removals still allowed today.
     */
    data class Done(
        val removed: Boolean,
        val platform: String?,
        val nickname: String?,
        val seatsUsed: Long,
        val seatsMax: Long,
        val removalsLeftToday: Long,
    ) : DevicesRemoveResult

    /** The mutation is not available. */
    data object NotAvailable : DevicesRemoveResult

    /** A reasoned refusal; rendered as a banner line. */
    data class Refused(
        val entry: ReasonCopy.Entry,
        val code: ReasonCode? = null,
        val reason: String? = null,
        val retryAtEpochSeconds: Long? = null,
    ) : DevicesRemoveResult
}
