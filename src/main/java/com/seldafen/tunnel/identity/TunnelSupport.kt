package com.seldafen.tunnel.identity

import android.content.Context
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.net.NetDriver
import com.seldafen.tunnel.net.NetFailure
import com.seldafen.tunnel.net.NetRequest
import com.seldafen.tunnel.net.ReportOutcome
import com.seldafen.tunnel.net.devConfigInstalled
import java.io.IOException
import java.net.HttpURLConnection
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The tunnel service's support-ticket flows: a freshly minted ticket
 * (`POST /v1/support/ticket`, body `{"idem":"..."}`), the pending ticket
 * waiting on the netstack, and the queued report upload. Dev-config builds
 * report no pending ticket and refuse the upload.
 */
object TunnelSupport {
    private const val PATH = "/v1/support/ticket"

    suspend fun mintTicket(context: Context): SupportTicketResult {
        val body = ticketBody(SecureRandom())
        val outcome = DeviceApi.call(context, "POST", PATH, body)
        return when (outcome) {
            is DeviceApi.Outcome.TransportFailed ->
                SupportTicketResult.Refused(ReasonCode.CP_UNREACHABLE)

            DeviceApi.Outcome.Throttled ->
                SupportTicketResult.Refused(ReasonCode.CP_RATE_LIMITED)

            is DeviceApi.Outcome.Sent ->
                parseSupportTicket(outcome.status, outcome.body)
        }
    }

    /**
     * The pending support ticket, if the netstack has one waiting. Built from
     * the pending report credential and the report upload URL. Null when no
     * netstack can be built for the access token, no usable credential is
     * pending, or this is a dev-config build — callers treat all of those as
     * "no ticket".
     */
    suspend fun pendingTicket(context: Context): SupportTicketGrant? {
        if (devConfigInstalled()) return null
        val identity = TunnelIdentity.of(context)
        val net = identity.netForAccess() ?: return null
        return grantFromCredential(net.pendingReport(PENDING_WAIT_MILLIS))
    }

    /** Splits a report credential into tag, expiry and upload tag; null when any part is missing or empty. */
    internal fun grantFromCredential(credential: String?): SupportTicketGrant? {
        if (credential == null) return null
        val parts = credential.split('.', limit = 3)
        val code = parts[0].takeIf { it.isNotEmpty() } ?: return null
        val expiresAt = parts.getOrNull(1)?.toLongOrNull() ?: return null
        val uploadTag = parts.getOrNull(2)?.takeIf { it.isNotEmpty() } ?: return null
        return SupportTicketGrant(code, expiresAt, uploadTag, "https://report.vendor.example/v1/support/report")
    }

    /** The ticket request body: an idempotency value built from 16 random bytes. */
    internal fun ticketBody(random: SecureRandom): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return "{\"idem\":\"" + bytes.joinToString("") { "%02x".format(it) } + "\"}"
    }

    /**
     * Queue the diagnostics bundle for upload through the tunnel's netstack.
     * Returns the upload's status (201 on success).
     * Dev-config builds throw [IOException] before touching the network.
     */
    suspend fun uploadReport(uploadUrl: String, credential: String, body: ByteArray, context: Context): Int =
        withContext(Dispatchers.IO) {
            if (devConfigInstalled()) throw IOException("dev config: no report upload")
            val url = uploadUrl.toHttpUrlOrNull() ?: throw IOException("unusable upload url")
            // No netstack can be built for the access token: fail before the
            // report is handed to the queue.
            val net = TunnelIdentity.of(context).netForAccess()
                ?: throw NetFailure(ReasonCode.CP_INTERNAL.id)
            // A null result means the URL or credential is not a report route.
            queuedUpload(net, url, credential, body) ?: throw NotReportRoute()
        }

    /**
     * Hand a prepared request to `net.queueReport` for delivery, translating
     * its outcomes to this call's statuses: a sent report is 201, a refused
     * one is 400, and a pending or replaced one is [HANDED_OFF]. Null when
     * the URL is not a report upload or the credential is malformed.
     */
    @Throws(NetFailure::class)
    internal suspend fun queuedUpload(net: NetDriver, url: HttpUrl, credential: String, body: ByteArray): Int? {
        if (url.host != REPORT_HOST || url.encodedPath != REPORT_PATH) return null
        val parts = credential.split('.', limit = 3)
        val tag = parts.getOrNull(0)?.takeIf { it.isNotEmpty() } ?: return null
        val expiresAt = parts.getOrNull(1)?.toLongOrNull() ?: return null
        val request = NetRequest(
            method = "POST",
            host = REPORT_HOST,
            path = REPORT_PATH,
            headers = listOf(REPORT_HEADER to credential, "Content-Type" to OCTET_STREAM),
            body = body,
        )
        return when (net.queueReport(tag, request, expiresAt * 1000L, QUEUE_WAIT_MILLIS)) {
            ReportOutcome.SENT -> HttpURLConnection.HTTP_CREATED
            ReportOutcome.REFUSED -> HttpURLConnection.HTTP_BAD_REQUEST
            ReportOutcome.PENDING, ReportOutcome.REPLACED -> HANDED_OFF
        }
    }

    const val HANDED_OFF = 202

    private const val REPORT_HOST = "report.vendor.example"

    private const val REPORT_PATH = "/v1/support/report"

    /** How long to wait for a pending report credential. */
    private const val PENDING_WAIT_MILLIS = 2_000L

    /** How long to wait on the report queue. */
    private const val QUEUE_WAIT_MILLIS = 20_000L

    private const val REPORT_HEADER = "X-FV-Report"

    private const val OCTET_STREAM = "application/octet-stream"
}
