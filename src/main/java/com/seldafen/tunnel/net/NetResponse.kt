package com.seldafen.tunnel.net

/** The control-plane verdict of one exchange. */
class NetResponse(
    val status: Int,
    val headers: List<Pair<String, String>>,
    val body: ByteArray,
)
