package com.seldafen.app.connect

import com.seldafen.core.state.TunnelHostStatus

/** The Repair now button's label state. */
enum class RepairButtonState { READY, TRYING, ALREADY_TRYING }

/** The button state a host status change leads to: "Trying…" while the host is bringing the tunnel (back) up, ready otherwise. */
internal fun nextRepairButtonState(status: TunnelHostStatus): RepairButtonState = when (status) {
    TunnelHostStatus.CONNECTING, TunnelHostStatus.REASSERTING -> RepairButtonState.TRYING
    TunnelHostStatus.CONNECTED, TunnelHostStatus.DISCONNECTED, TunnelHostStatus.DISCONNECTING -> RepairButtonState.READY
}
