package com.seldafen.tunnel.service

import com.seldafen.jni.QLinkInput
import com.seldafen.tunnel.net.NetFingerprint
import com.seldafen.tunnel.net.NetRequest
import timber.log.Timber

/**
 * Posts a session report, bounded by [SESSION_REPORT_BUDGET_MS].
 *
 * Returns the resulting HTTP status, or `0` when no network is available or the request
 * fails. `sid` is supplied by the caller.
 */
internal suspend fun FvpnVpnService.postSessionReport(
    sid: String,
    authorization: String,
    body: ByteArray,
): Int {
    // Without an access network the request is never attempted and 0 is returned.
    val net = identity.netForAccess() ?: return 0
    val request =
        NetRequest(
            method = "POST",
            host = "channel.service-host.example",
            path = "/v1/session/obs",
            headers =
                listOf(
                    "Authorization" to authorization,
                    "Fvpn-Session" to sid,
                    "Content-Type" to "application/json",
                ),
            body = body,
        )
    // The deadline is absolute: now plus 8,000 ms. Any failure from send also becomes 0, so a
    // caller cannot tell it apart from having no network.
    val status =
        runCatching { net.send(request, System.currentTimeMillis() + SESSION_REPORT_BUDGET_MS).status }
            .getOrDefault(0)
    Timber.tag("NE").i("lane s: report status=%d", status)
    return status
}

/**
 * QLink posture input for a network type token. The raw token rides as the network slug;
 * the legacy type is [NetFingerprint.legacyType] of the token, or the token itself when it has
 * none. An empty [memory] is passed as no last selection.
 */
internal fun FvpnVpnService.qlinkNetworkInput(
    networkType: String,
    memory: String,
): String =
    QLinkInput.network(
        key = networkType,
        kind = NetFingerprint.legacyType(networkType) ?: networkType,
        memory = memory.ifEmpty { null },
    )

/** Reads the selection memory stored for the current network. */
internal suspend fun FvpnVpnService.currentMemory(): String? = memoryBook.get(memoryKey())

/** The selection memory's key: the roamer's current network key when it has one, otherwise
 * the service's fallback key. */
internal fun FvpnVpnService.memoryKey(): String =
    roamer?.currentNetworkKey ?: memoryNetworkKey

/**
 * Each report gets 8 seconds from the moment it is sent.
 */
private const val SESSION_REPORT_BUDGET_MS = 8_000L
