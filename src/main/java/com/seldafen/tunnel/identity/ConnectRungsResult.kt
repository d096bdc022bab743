/*
 * Pairs a request value with a list of EngineDial rungs.
 */
package com.seldafen.tunnel.identity

data class ConnectRungsResult(
    val req: Long,
    val rungs: List<EngineDial>,
)
