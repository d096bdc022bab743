/*
 * Binds establishMeshOnly to one FvpnVpnService as a (TunnelPlan) -> Int? function, returning its
 * result, null included, unchanged.
 */
package com.seldafen.tunnel.session

import com.seldafen.tunnel.service.FvpnVpnService
import com.seldafen.tunnel.service.TunnelPlan
import com.seldafen.tunnel.service.establishMeshOnly

private class KeepForMeshEstablish(private val receiver: FvpnVpnService) : (TunnelPlan) -> Int? { override fun invoke(plan: TunnelPlan): Int? = receiver.establishMeshOnly(plan) }
