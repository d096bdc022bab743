package com.seldafen.tunnel.ip

/** A request [body] and the callback that settles it. */
class IpAsked(val body: String, val settle: suspend (String) -> Unit)
