package com.seldafen.tunnel.identity

/** What the observer answered, as received off the wire. */
class ObsAnswer(
    val obsKey: String?,
    val obsSig: String?,
    val answerBody: String,
    val nonceHash: ByteArray,
)
