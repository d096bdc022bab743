package com.seldafen.tunnel.identity

import com.seldafen.tunnel.net.NetRequest
import com.seldafen.tunnel.net.toNetRequest

/**
 * The signed request for the edge list, or null when it cannot be signed or built —
 * either way there is nothing to fetch.
 */
internal suspend fun TunnelIdentity.edgesRequest(): NetRequest? =
    runCatching {
        // Any throw while signing or building ends up as null, so callers never see an error here.
        signer().buildRequest("GET", "/v1/access/edges", null, true)
            .toNetRequest()
    }.getOrNull()
