package com.seldafen.app.devices

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n
import com.seldafen.core.wire.ReasonCode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Copy for device-removal failures that carry extra structure (a reason or a retry deadline).
 */
object DeviceRemoveCopy {

    /**
     * @param fallbackHeadline the headline to use when no override applies.
     * @param retryAtEpochSeconds deadline of a rate limit in epoch seconds; rendered in the
     *   device's local time zone.
     * @return the message to show; [fallbackHeadline] when no override applies.
     */
    fun message(
        code: ReasonCode?,
        reason: String?,
        retryAtEpochSeconds: Long?,
        fallbackHeadline: String,
    ): String = when (code) {
        // Only the seniority reason gets its own copy.
        ReasonCode.CP_SEAT_LIMIT -> when (reason) {
            "seniority" -> L10n.str(R.string.devices_removeCopy_seatLimitSeniority)
            else -> fallbackHeadline
        }

        // A null deadline falls back to the headline, so this copy never appears without a time.
        ReasonCode.CP_SEAT_CHANGES_LIMITED -> retryAtEpochSeconds
            ?.let { L10n.str(R.string.devices_removeCopy_seatChangesLimited, formatTime(it)) }
            ?: fallbackHeadline

        else -> fallbackHeadline
    }

    /**
     * Only the local clock time is kept and the date is dropped, so a deadline a day or more away
     * shows just the time of day. For example, 0 in a UTC zone renders as midnight, formatted per
     * locale.
     */
    private fun formatTime(epochSeconds: Long): String =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalTime())
}
