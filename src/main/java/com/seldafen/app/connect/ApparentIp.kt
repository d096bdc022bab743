package com.seldafen.app.connect

/** The IP the public probe takes connections to be from, with which country it maps to
 *  and how long the trip took. `country` is null when the trace carries no `loc`. */
data class ApparentIp(
    val ip: String,
    val country: String?,
    val rttMillis: Long,
)
