/*
 * Groups three integer load readings for CPU, network and connections as one value.
 */
package com.seldafen.tunnel.identity

data class LoadDetail(
    val cpu: Int,
    val network: Int,
    val connections: Int,
)
