package com.seldafen.tunnel.service

import com.seldafen.core.wire.ConnectResponse
import com.seldafen.core.wire.FamilyPlan
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.door.Registry
import com.seldafen.tunnel.door.ResolverReply

/**
 * Picks the resolver set for the admission.
 *
 * By default delegates to [Registry.dnsResolvers] with the settings' DNS choice, the response's
 * resolvers and which families (v4/v6 `carried`) the plan carries. No resolver set refuses the
 * connect with [ReasonCode.CP_BAD_REQUEST].
 *
 * @param ask the resolver lookup; defaults to [Registry.dnsResolvers].
 */
@Throws(ProviderFailure.ConnectRefused::class)
fun resolversOrRefuse(
    settings: TunnelSettings,
    response: ConnectResponse,
    plan: FamilyPlan,
    headerWasSent: Boolean,
    ask: (TunnelSettings, ConnectResponse, FamilyPlan) -> ResolverReply? =
        { s, r, p -> Registry.dnsResolvers(s.dns, s.customDNS, r.dns, p.v4.carried, p.v6.carried) },
): ResolverReply {
    // A null reply is the only refusal path. headerWasSent passes through unchanged into the
    // refusal, and no reason detail is given.
    return ask(settings, response, plan)
        ?: throw ProviderFailure.ConnectRefused(
            ReasonCode.CP_BAD_REQUEST,
            null,
            headerWasSent,
        )
}
