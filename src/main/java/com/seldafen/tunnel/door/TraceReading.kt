/*
 * A parsed trace result with a required IP and an optional location.
 */
package com.seldafen.tunnel.door

data class TraceReading(
    val ip: String,
    val loc: String?,
)
