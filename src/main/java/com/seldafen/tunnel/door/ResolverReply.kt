package com.seldafen.tunnel.door

/** What the resolver returned: the servers, and whether the reply is a sentinel. */
data class ResolverReply(
    val servers: List<String>,
    val sentinel: Boolean,
)
