package com.seldafen.tunnel.session

import com.seldafen.tunnel.service.FvpnVpnService
import com.seldafen.tunnel.service.dialPush
import kotlinx.coroutines.sync.withLock

/**
 * Redial the push subscription for the installed slot: under the service's gate, stop the current
 * push and dial a fresh one with the slot's voucher, response and location. Does nothing when the
 * tunnel is gone, the service is destroyed, or no slot is installed.
 */
internal suspend fun redialPush(
    service: FvpnVpnService,
    os: ServiceOs
) {
    service.gate.withLock {
        if (service.tunnel == null || service.destroyed) return@withLock
        val slot = os.installedSlot() ?: return@withLock
        // Stopped first so the replaced subscription does not keep running alongside the new one.
        service.push?.stop()
        // Events carry the attempt and voucher captured when this push was dialed.
        service.push = dialPush(service, slot.voucher, slot.response, slot.location) { event ->
            os.onPushEvent(slot.attempt, slot.voucher, event)
        }
    }
}
