package com.seldafen.tunnel.service

import androidx.lifecycle.lifecycleScope
import com.seldafen.core.wire.ConnectResponse
import com.seldafen.core.wire.Voucher
import com.seldafen.tunnel.session.redialPush
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The session-channel dial still pending, if any: after the given delay it redials the push
 * channel unless the service is destroyed or a newer dial has superseded it.
 */
internal fun FvpnVpnService.pushRedial(): PushRedial? {
    // With no dial pending there is nothing to schedule, so no redial handle is returned.
    val (redial, dial) = pushFlow.dialed() ?: return null
    return PushRedial(redial) { delayMs ->
        lifecycleScope.launch(Dispatchers.IO) {
            delay(delayMs)
            // Rechecked after the delay, because the service may have been destroyed or a newer
            // dial recorded while waiting.
            if (!destroyed && pushFlow.isLatest(dial)) redialPush(this@pushRedial, session.os ?: return@launch)
        }
    }
}

/**
 * Dials the session's push channel ([ConnectResponse.push]) with its session secret on the
 * identity's network driver, under the service's redial policy. Null when there is no driver,
 * no redial policy, or the channel does not start. [voucher] and [location] name the slot
 * the events belong to; the caller binds them into [onEvent].
 */
internal fun dialPush(
    service: FvpnVpnService,
    voucher: Voucher,
    response: ConnectResponse,
    location: String,
    onEvent: (PushEvent) -> Unit,
): SessionPush? {
    val net = service.identity.netNow() ?: return null
    val redial = service.pushRedial() ?: return null
    return SessionPush.dialNet(net, response.push.ws, response.sessionSecret, redial.policy, redial.after, onEvent)
}
