package com.seldafen.app.connect

/** Default apparent-IP fetch: probes the apparent IP for the given location id. */
internal val defaultApparentIpFetch: suspend (String?) -> ApparentIpResult = { locationId ->
    ApparentIpProbe.fetch(choice = locationId)
}
