/*
 * Forwards each control-plane request, arguments unchanged, to the tunnel's DeviceApi with the
 * stored Context, and translates its sent, throttled or transport-failure result into the matching
 * ControlPlaneOutcome.
 */
package com.seldafen.app.account

import android.content.Context
import com.seldafen.tunnel.identity.DeviceApi

/**
 * [ControlPlaneClient] that delegates to the tunnel-owned [DeviceApi]
 * wrapper and maps its outcome onto [ControlPlaneOutcome].
 */
class DeviceApiClient(
    private val context: Context,
) : ControlPlaneClient {

    /**
     * The status and body of a sent request are passed through untouched, so callers interpret the
     * server's response themselves.
     */
    override suspend fun call(
        method: String,
        path: String,
        body: String?,
        withDevice: Boolean,
        force: Boolean,
    ): ControlPlaneOutcome =
        when (val r = DeviceApi.call(context, method, path, body, withDevice, force)) {
            is DeviceApi.Outcome.Sent -> ControlPlaneOutcome.Sent(r.status, r.body)
            // Matched by equality rather than a type check, since Throttled carries no fields and
            // maps to the field-less ControlPlaneOutcome.Throttled.
            DeviceApi.Outcome.Throttled -> ControlPlaneOutcome.Throttled
            is DeviceApi.Outcome.TransportFailed ->
                ControlPlaneOutcome.TransportFailed(r.message)
        }
}
