package com.seldafen.tunnel.net

import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.identity.ApiRequestSigner
import com.seldafen.tunnel.identity.SendOutcome
import com.seldafen.tunnel.identity.SentResponse
import com.seldafen.tunnel.identity.VerifiedCatalog

/**
 * The control-plane send door.
 *
 * One call: the caller hands over an assembled (signed) request and gets the
 * response back; failures ride the [NetFailure] exception. With a dev config
 * installed ([devMode]) every send is refused.
 *
 * A `Retry-After` header rides out as the verdict wait.
 */
class NetSend(
    private val net: () -> NetDriver?,
    private val countryCode: () -> String,
    internal val devMode: () -> Boolean = ::devConfigInstalled,
) {
    companion object {
        /** Reason when no usable driver is available. */
        val NO_DRIVER = ReasonCode.CP_INTERNAL.id
    }

    suspend fun execute(
        catalog: VerifiedCatalog?,
        sender: ApiRequestSigner,
        method: String,
        path: String,
        body: ByteArray?,
        withDevice: Boolean,
    ): SendOutcome {
        // Checked before the driver lookup, so the dev refusal wins even when no driver exists.
        if (devMode()) throw devConfigRefusal()
        // An unusable driver fails the same way as a missing one.
        val driver = net()?.takeIf { NetPath.active(it) }
            ?: throw NetFailure(NO_DRIVER)
        // The catalog is adopted before the request is sent.
        if (catalog != null) driver.ensureAdopted(catalog, countryCode())

        val request = sender.buildRequest(method, path, body, withDevice).toNetRequest()
        // If the send throws, no rung is published.
        val response = driver.send(request)
        // Observed rung → the last-access-method signal.
        publishReachRung(driver.reach.value)
        // Only the integer form of Retry-After is kept: "120" gives 120, while a date form or any
        // other text gives null.
        val retryAfter = response.headers
            .firstOrNull { it.first.equals("retry-after", ignoreCase = true) }
            ?.second?.trim()?.toLongOrNull()
        return SendOutcome.Sent(SentResponse(response.status, response.body.decodeToString(), retryAfter))
    }
}
