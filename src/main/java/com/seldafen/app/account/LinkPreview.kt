package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy
import com.seldafen.core.wire.ReasonCode

/**
 * The outcome of previewing a link of the entered account number onto
 * this device: either [Ready] with the details for the confirm step, or
 * [Refused] with the copy to show instead.
 */
sealed interface LinkPreview {
    /**
     * The number can be taken to the confirm step, together with the
     * seat and device details the step shows.
     */
    data class Ready(
        /** The preview outcome id, e.g. `already_linked` or `linked_elsewhere`. */
        val outcome: String,
        val targetAccountLast4: String,
        /** Last four digits of the account this device is on now, or null. */
        val currentAccountLast4: String?,
        /** The device's platform name, if known. */
        val devicePlatform: String? = null,
        val duplicateSubscription: Boolean = false,
        val seatsUsed: Long? = null,
        val seatsMax: Long? = null,
        val seatRequired: Boolean = false,
        val removable: Boolean = false,
        /** Devices whose seat may be released before linking. */
        val seatCandidates: List<SeatCandidate> = emptyList(),
    ) : LinkPreview {
        /** The number is already linked or paired to this device. */
        val alreadyDone: Boolean
            get() =
                outcome == "already_linked" ||
                    outcome == "already_paired"

        /** The number is linked on another device. */
        val isDeadEnd: Boolean
            get() = outcome == "linked_elsewhere"
    }

    /**
     * The number cannot be linked here; [entry] holds the copy to show.
     */
    data class Refused(
        val entry: ReasonCopy.Entry,
        /** The refusal's reason code, if known. */
        val code: ReasonCode? = null,
    ) : LinkPreview
}
