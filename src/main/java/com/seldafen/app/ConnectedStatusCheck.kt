/*
 * Reports whether a tunnel host status is CONNECTED; every other status gives false.
 */
package com.seldafen.app

import com.seldafen.core.state.TunnelHostStatus

internal class ConnectedStatusCheck {
    suspend fun check(status: TunnelHostStatus): Boolean = status == TunnelHostStatus.CONNECTED
}
