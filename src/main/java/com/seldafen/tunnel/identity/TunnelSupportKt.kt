package com.seldafen.tunnel.identity

import com.seldafen.core.wire.ReasonCode
import java.net.HttpURLConnection
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

private val TICKET_JSON = Json { ignoreUnknownKeys = true }

/**
 * Map one POST /v1/support/ticket exchange to a result. 201 → the parsed
 * grant; anything else refuses with the reason code read from the error body.
 * A success body missing its fields is refused as a bad request rather than
 * guessed around.
 */
fun parseSupportTicket(status: Int, body: String): SupportTicketResult {
    if (status != HttpURLConnection.HTTP_CREATED) {
        return SupportTicketResult.Refused(ReasonCode.fromErrorBody(body))
    }
    val wire = runCatching { TICKET_JSON.decodeFromString<SupportTicketWire>(body) }.getOrNull()
    if (wire == null || wire.code.isEmpty() || wire.uploadUrl.isEmpty()) {
        return SupportTicketResult.Refused(ReasonCode.CP_BAD_REQUEST)
    }
    return SupportTicketResult.Minted(
        SupportTicketGrant(
            code = wire.code,
            expiresAtEpochSeconds = wire.expiresAt,
            uploadTag = wire.uploadTag,
            uploadUrl = wire.uploadUrl,
        ),
    )
}
