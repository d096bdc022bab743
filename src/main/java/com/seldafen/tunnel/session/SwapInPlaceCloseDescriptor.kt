/*
 * Forwards each invoked descriptor to closeDescriptor on the FvpnVpnService held since
 * construction.
 */
package com.seldafen.tunnel.session

import com.seldafen.tunnel.service.FvpnVpnService
import com.seldafen.tunnel.service.closeDescriptor

private class SwapInPlaceCloseDescriptor(private val receiver: FvpnVpnService) : (Int) -> Unit { override fun invoke(fd: Int) = receiver.closeDescriptor(fd) }
