package com.seldafen.tunnel.session

import com.seldafen.core.wire.ConnectResponse
import com.seldafen.core.wire.Voucher
import com.seldafen.tunnel.mesh.FleetSession
import com.seldafen.tunnel.qlink.QLinkHop
import com.seldafen.tunnel.service.ConnectOutcome

/** One tunnel slot: the ask, the built configs, the voucher and the QLink decision. */
internal class Slot(
    val attempt: Int,
    val ask: ConnectAsk,
    val voucher: Voucher,
    val outcome: ConnectOutcome,
    val built: Built,
) {
    val location: String get() = ask.location
    val response: ConnectResponse get() = outcome.response
    /**
     * -1 means no fd yet; Slots.keep may drop older slots whose fd is still below zero.
     */
    var fd: Int = -1
    var meshFleet: FleetSession? = null

    /** Replaceable after construction; volatile so reads need no lock. */
    @Volatile var caps: QLinkHop.CapDecision = built.caps
}
