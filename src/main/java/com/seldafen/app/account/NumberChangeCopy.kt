package com.seldafen.app.account

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n
import com.seldafen.core.wire.ReasonCode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Localized copy for number-change failures, so a generic string doesn't hide which rule blocked
 * the change. Maps a [NumberChangeFailure] to a `numberChange_*` resource; the rotation-cap message
 * interpolates the retry time when it is known.
 */
object NumberChangeCopy {
    /**
     * Codes other than the four listed, and merge reasons other than the five listed, all get the
     * generic message.
     */
    fun message(failure: NumberChangeFailure): String =
        when (failure.code) {
            // Without retryAtEpochSeconds the rotations message uses the variant with no time; the
            // time shown is in the device's zone.
            ReasonCode.CP_MERGE_REFUSED -> when (failure.reason) {
                "suspended" -> L10n.str(R.string.numberChange_error_suspended)
                "expired" -> L10n.str(R.string.numberChange_error_expired)
                "seniority" -> L10n.str(R.string.numberChange_error_seniority)
                "unknown" -> L10n.str(R.string.numberChange_error_unknown)
                "rotations" ->
                    failure.retryAtEpochSeconds?.let { L10n.str(R.string.numberChange_error_rotations, time(it)) }
                        ?: L10n.str(R.string.numberChange_error_rotationsNoTime)
                else -> L10n.str(R.string.numberChange_error_generic)
            }
            // Shares the copy of the "unknown" merge refusal, so both cases read the same to the
            // user.
            ReasonCode.CP_ACCOUNT_UNKNOWN -> L10n.str(R.string.numberChange_error_unknown)
            // Reuses the account-link rate-limit string rather than a numberChange one.
            ReasonCode.CP_RATE_LIMITED -> L10n.str(R.string.account_linkError_rateLimited)
            ReasonCode.CP_UNREACHABLE -> L10n.str(R.string.numberChange_error_offline)
            else -> L10n.str(R.string.numberChange_error_generic)
        }

    /** A localized medium date with short time in the system zone, for the rotation cap message. */
    private fun time(epochSeconds: Long): String =
        DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))
}
