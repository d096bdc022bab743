/*
 * Describes one connect request: its target location, its Cause and its flags. As a data class,
 * copy() can change single fields, and the last three fields default to null or false.
 */
package com.seldafen.tunnel.session

internal data class ConnectAsk(
    val location: String,
    val cause: Cause,
    val requireCarrier: Boolean,
    val followAlt: Boolean,
    val viaTransit: Boolean,
    val fwdOnce: Boolean,
    val freshKey: Boolean,
    val spareOnly: Boolean,
    val hops: String,
    val dropTransitCc: Boolean,
    val continues: Boolean? = null,
    val ip: IpAsk? = null,
    val smartGuest: Boolean = false,
)
