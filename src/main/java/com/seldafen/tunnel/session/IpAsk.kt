package com.seldafen.tunnel.session

// The ip a connect asks for: the pool, and whether a new ip is wanted.
internal data class IpAsk(val pool: String, val wantNew: Boolean)
