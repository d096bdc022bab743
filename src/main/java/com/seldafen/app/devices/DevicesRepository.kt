/*
 * Fetches the account's device list and renames one device by POSTing JSON to the control plane
 * through the given client, turning every outcome into a result value instead of throwing. Both
 * calls take the same path: encode a body, send it, then map a success status to a ready or done
 * result and a non-success status to a refusal whose reason is read from the reply body.
 * Throttling and transport failure map to fixed reason codes. The only state is the client and one
 * Json codec, shared by encoding and decoding, so the calls do not depend on each other's order.
 */
package com.seldafen.app.devices

import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.ControlPlaneOutcome
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.wire.ReasonCode
import kotlinx.serialization.json.Json

/**
 * The Devices list + rename over the control plane.
 */
class DevicesRepository(private val client: ControlPlaneClient) {

    /**
     * Unknown keys are skipped, so extra fields in a reply do not break the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * POST /v1/account/devices. Without a page size the request body is empty;
     * otherwise the list options are encoded.
     */
    suspend fun list(
        pageSize: Int? = null,
        cursor: String? = null,
        query: String = "",
        platformTokens: List<String> = emptyList(),
        sort: String? = null,
    ): DevicesListResult {
        // A cursor, query, platform list or sort passed without a page size is dropped, because
        // the body is then empty.
        val body = listBody(pageSize, cursor, query, platformTokens, sort)
        return when (val outcome = client.call("POST", "/v1/account/devices", body)) {
            is ControlPlaneOutcome.Sent -> {
                // The list accepts exactly 200, while rename accepts any 2xx.
                if (outcome.status == 200) {
                    val wire = AppRegistry.reply(
                        "devices",
                        outcome.body,
                        DevicesListWire.serializer(),
                    )
                    // A 200 whose body does not parse into the list shape becomes a CP_INTERNAL
                    // refusal, not an empty list.
                    if (wire != null) DevicesListResult.Ready(
                        wire.devices, wire.nextCursor, wire.total,
                        wire.removable, wire.seatsUsed, wire.seatsMax,
                    ) else DevicesListResult.Refused(ReasonCopy.of(ReasonCode.CP_INTERNAL))
                } else {
                    DevicesListResult.Refused(
                        ReasonCopy.of(AppRegistry.refusalCode(outcome.body)),
                    )
                }
            }
            // These outcomes map to fixed reason codes rather than one read from a reply.
            ControlPlaneOutcome.Throttled ->
                DevicesListResult.Refused(ReasonCopy.of(ReasonCode.CP_RATE_LIMITED))
            is ControlPlaneOutcome.TransportFailed ->
                DevicesListResult.Refused(ReasonCopy.of(ReasonCode.CP_UNREACHABLE))
        }
    }

    /** The list encode. `limit = null` is the empty-body default. Blank query /
     *  empty platform selection are omitted. */
    private fun listBody(
        limit: Int?,
        cursor: String?,
        query: String,
        platforms: List<String>,
        sort: String?,
    ): String {
        if (limit == null) return ""
        // For example, a query of "  pixel " is sent as q "pixel"; a blank query and an empty
        // platform list both become null.
        return json.encodeToString(
            ListRequestWire.serializer(),
            ListRequestWire(
                limit = limit,
                cursor = cursor,
                q = query.trim().ifBlank { null },
                platforms = platforms.takeIf { it.isNotEmpty() },
                sort = sort,
            ),
        )
    }

    /** POST /v1/account/devices/rename — the nickname is checked with the
     *  registry's rule first; a 2xx needs the `{device_pk_hash}` echo. */
    suspend fun rename(deviceHash: String, nickname: String): RenameResult {
        val check = AppRegistry.nicknameCheck(nickname)
        val trimmed = check.name
        // A failed check refuses locally with CP_BAD_REQUEST and makes no network call; otherwise
        // the trimmed name from the check is what gets sent.
        if (!check.ok || trimmed == null) {
            return RenameResult.Refused(ReasonCopy.of(ReasonCode.CP_BAD_REQUEST))
        }
        val body = json.encodeToString(RenameBody.serializer(), RenameBody(deviceHash, trimmed))
        return when (val outcome = client.call("POST", "/v1/account/devices/rename", body)) {
            is ControlPlaneOutcome.Sent -> {
                if (outcome.status in 200..299) {
                    // A body that fails to decode (the serialization exception is an
                    // IllegalArgumentException) or has no device_pk_hash yields CP_INTERNAL even
                    // after a 2xx status.
                    val echo = try {
                        json.decodeFromString(RenameResponseWire.serializer(), outcome.body)
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                    if (echo?.devicePkHash != null) RenameResult.Done
                    else RenameResult.Refused(ReasonCopy.of(ReasonCode.CP_INTERNAL))
                } else {
                    RenameResult.Refused(
                        ReasonCopy.of(AppRegistry.refusalCode(outcome.body)),
                    )
                }
            }
            ControlPlaneOutcome.Throttled ->
                RenameResult.Refused(ReasonCopy.of(ReasonCode.CP_RATE_LIMITED))
            is ControlPlaneOutcome.TransportFailed ->
                RenameResult.Refused(ReasonCopy.of(ReasonCode.CP_UNREACHABLE))
        }
    }
}
