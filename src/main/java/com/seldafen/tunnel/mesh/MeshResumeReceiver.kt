package com.seldafen.tunnel.mesh

import com.seldafen.core.wire.ReasonCode

/** True when the last failure was the VPN permission being denied. */
fun stoppedInVpnSettings(lastFailure: ReasonCode?): Boolean = lastFailure == ReasonCode.NE_PERMISSION_DENIED
