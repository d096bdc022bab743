package com.seldafen.tunnel.net

/** One request for the engine: only the host and path of the address, the headers as name/value
 *  pairs, and the whole body. */
class NetRequest(
    val method: String,
    val host: String,
    val path: String,
    val headers: List<Pair<String, String>>,
    val body: ByteArray,
)
