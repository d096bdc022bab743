package com.seldafen.app.account

import com.seldafen.app.R
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.l10n.L10n
import com.seldafen.core.wire.ReasonCode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Maps a link refusal's reason code to the account flow's copy: the
 * generic [ReasonCopy] action, plus a message carrying the numbers the
 * server sent (seat cap, retry date, token) whenever they are present.
 */
internal object LinkRefusalCopy {
    /**
     * The action always comes from the generic ReasonCopy for the code; only the message is
     * specialised here.
     */
    fun entry(
        code: ReasonCode,
        token: String?,
        reason: String?,
        retryAtEpochSeconds: Long?,
        seatsUsed: Long?,
        seatsMax: Long?,
        accountLast4: String?,
    ): ReasonCopy.Entry = ReasonCopy.Entry(
        headline = message(code, token, reason, retryAtEpochSeconds, seatsUsed, seatsMax, accountLast4),
        action = ReasonCopy.of(code).action,
    )

    private fun message(
        code: ReasonCode,
        token: String?,
        reason: String?,
        retryAtEpochSeconds: Long?,
        seatsUsed: Long?,
        seatsMax: Long?,
        accountLast4: String?,
    ): String = when (code) {
        // The seat-count message needs all three of the account digits, the used count and the
        // max. If any is missing, the variant without them is used. A reason other than cap or
        // seniority falls back to the generic headline.
        ReasonCode.CP_SEAT_LIMIT -> when (reason) {
            "cap" -> if (accountLast4 != null && seatsUsed != null && seatsMax != null) {
                L10n.str(R.string.account_linkError_seatCap, accountLast4, seatsUsed, seatsMax)
            } else {
                L10n.str(R.string.account_linkError_seatCapNoPicker)
            }
            "seniority" -> L10n.str(R.string.account_linkError_seatSeniority)
            else -> ReasonCopy.of(code).headline
        }
        // Without the account's last four digits, the generic headline is shown instead.
        ReasonCode.CP_ALREADY_LINKED -> accountLast4
            ?.let { L10n.str(R.string.account_linkError_alreadyLinked, it) }
            ?: ReasonCopy.of(code).headline
        ReasonCode.CP_ACCOUNT_UNKNOWN ->
            L10n.str(R.string.account_linkError_accountUnknown)
        // A missing retry time picks the dateless variant rather than formatting a date.
        ReasonCode.CP_LINK_COOLDOWN -> retryAtEpochSeconds
            ?.let { L10n.str(R.string.account_linkError_cooldown, date(it)) }
            ?: L10n.str(R.string.account_linkError_cooldownNoDate)
        ReasonCode.CP_UNREACHABLE ->
            L10n.str(R.string.account_linkError_unreachable)
        ReasonCode.CP_RATE_LIMITED ->
            L10n.str(R.string.account_linkError_rateLimited)
        ReasonCode.CP_INTERNAL, ReasonCode.CP_BAD_REQUEST ->
            // Shows the server's token when one was sent, otherwise the
            // part of the code's id after the first '.'.
            L10n.str(
                R.string.account_linkError_internal,
                token ?: code.id.substringAfter('.'),
            )
        // Same fallback as the cooldown case: no retry time gives the dateless message.
        ReasonCode.CP_SEAT_CHANGES_LIMITED ->
            retryAtEpochSeconds
                ?.let { L10n.str(R.string.account_linkError_seatChanges, date(it)) }
                ?: L10n.str(R.string.account_linkError_seatChangesNoDate)
        else -> ReasonCopy.of(code).headline
    }

    /** Formats epoch seconds as a localized medium date in the system zone. */
    private fun date(epochSeconds: Long): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))
}
