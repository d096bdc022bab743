package com.seldafen.app.diag

import com.seldafen.core.log.HealthCodeCount
import com.seldafen.core.log.ReportBody
import com.seldafen.core.log.ReportFacts
import com.seldafen.core.log.TimelineEvent
import com.seldafen.core.log.VerdictLine
import com.seldafen.core.wire.ReasonCode
import java.io.IOException

/**
 * The encrypted-report flow: mint → build → upload, returning one
 * [ReportSendState].
 *
 * An upload answered with [HANDED_OFF] maps to
 * [ReportSendState.MintedNotUploaded] with `retrying = true`.
 */
internal object ReportSender {

    /** Status meaning the upload was handed off but not yet confirmed. */
    private const val HANDED_OFF = 202

    /** Codes worth retrying identically (transient CP states). */
    fun retryable(reason: ReasonCode): Boolean =
        reason == ReasonCode.CP_UNREACHABLE ||
            reason == ReasonCode.CP_RATE_LIMITED ||
            reason == ReasonCode.CP_INTERNAL

    /** Maps an upload HTTP status to a failure, or null when the upload was accepted. */
    fun uploadOutcome(status: Int): ReportSendState.Failed? = when {
        // 202 also falls in 200..299 and counts as accepted here, so send checks HANDED_OFF before
        // calling this. 409 counts as accepted too.
        status in 200..299 || status == 409 -> null
        status == 413 -> ReportSendState.Failed(ReasonCode.CP_PAYLOAD_TOO_LARGE, retryable = false)
        status == 429 -> ReportSendState.Failed(ReasonCode.CP_RATE_LIMITED, retryable = true)
        status in 500..599 -> ReportSendState.Failed(ReasonCode.CP_INTERNAL, retryable = true)
        else -> ReportSendState.Failed(ReasonCode.CP_BAD_REQUEST, retryable = false)
    }

    /** The user-facing copy for a failure [reason]. */
    fun failureCopy(reason: ReasonCode): ReportFailureCopy = when (reason) {
        ReasonCode.CP_UNREACHABLE -> ReportFailureCopy.UNREACHABLE
        ReasonCode.CP_RATE_LIMITED -> ReportFailureCopy.RATE_LIMITED
        ReasonCode.CP_INTERNAL -> ReportFailureCopy.SERVER
        ReasonCode.CP_SUSPENDED -> ReportFailureCopy.SUSPENDED
        ReasonCode.CP_PAYLOAD_TOO_LARGE -> ReportFailureCopy.TOO_LARGE
        // These three reasons share the identity copy; any reason not listed falls to REFUSED.
        ReasonCode.CP_UNAUTHORIZED,
        ReasonCode.CP_DEVICE_UNKNOWN,
        ReasonCode.CP_HTTPS_REQUIRED,
        -> ReportFailureCopy.IDENTITY
        else -> ReportFailureCopy.REFUSED
    }

    /**
     * Mints a ticket, builds the report body with the ticket's code and the
     * non-blank [reporterNote], and uploads it once. [minter], [uploader] and
     * [build] are injected so tests can drive them with fakes.
     */
    suspend fun send(
        report: ReportDraft,
        reporterNote: String?,
        minter: SupportTicketMinter,
        uploader: suspend (url: String, authorization: String, gzip: ByteArray) -> Int,
        build: (
            ReportFacts,
            List<HealthCodeCount>,
            List<VerdictLine>,
            List<TimelineEvent>,
            String?,
        ) -> ReportBody = realReportBody,
    ): ReportSendState {
        when (val minted = minter.mint()) {
            is MintOutcome.Refused -> return ReportSendState.Failed(
                minted.reason,
                retryable = retryable(minted.reason),
            )
            is MintOutcome.Minted -> {
                val ticket = minted.ticket
                // The tag is the last segment of the authorization built below. Without one, the
                // flow stops here and the minted code is never shown.
                if (ticket.uploadTag.isEmpty()) {
                    return ReportSendState.Failed(
                        ReasonCode.CP_INTERNAL,
                        retryable = true,
                    )
                }
                // The body carries the same code the screen will show.
                val facts = report.facts.copy(
                    supportCode = ticket.code,
                )
                // A blank or null note reaches build as null.
                val body = build(
                    facts,
                    report.health,
                    report.verdicts,
                    report.events,
                    reporterNote?.takeIf { note -> note.isNotBlank() },
                )
                when (body) {
                    is ReportBody.Built -> Unit
                    is ReportBody.Refused -> return ReportSendState.Failed(
                        body.code,
                        retryable = retryable(body.code),
                    )
                    // A build that failed without a reason is reported as a retryable server-side
                    // error.
                    ReportBody.Failed -> return ReportSendState.Failed(
                        ReasonCode.CP_INTERNAL,
                        retryable = true,
                    )
                }
                // The format is code.expiry.tag. For example, code K7, expiry 1000 and tag t give
                // "K7.1000.t".
                val authorization =
                    "${ticket.code}.${ticket.expiresAtEpochSeconds}.${ticket.uploadTag}"
                // A transport failure counts as not delivered.
                val delivered = try {
                    val status = uploader(ticket.uploadUrl, authorization, body.gzip)
                    // This check must come before uploadOutcome, which would treat 202 as accepted
                    // and turn it into Sent.
                    if (status == HANDED_OFF) {
                        return ReportSendState.MintedNotUploaded(
                            code = ticket.code,
                            expiresAtEpochSeconds = ticket.expiresAtEpochSeconds,
                            retrying = true,
                        )
                    }
                    // Any failure status, whatever its reason, becomes MintedNotUploaded with
                    // retrying false, because the code has already been minted.
                    uploadOutcome(status) == null
                } catch (e: IOException) {
                    // Only IOException is caught; other exceptions from uploader propagate out of
                    // send.
                    false
                }
                return if (delivered) {
                    ReportSendState.Sent(ticket.code, ticket.expiresAtEpochSeconds)
                } else {
                    ReportSendState.MintedNotUploaded(
                        code = ticket.code,
                        expiresAtEpochSeconds = ticket.expiresAtEpochSeconds,
                        retrying = false,
                    )
                }
            }
        }
    }
}
