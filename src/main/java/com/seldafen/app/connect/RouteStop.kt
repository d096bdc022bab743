package com.seldafen.app.connect

/**
 * One stop on a route timeline: a country code and a city.
 */
data class RouteStop(
    val cc: String,
    val city: String,
)
