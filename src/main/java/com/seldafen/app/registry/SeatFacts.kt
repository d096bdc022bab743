package com.seldafen.app.registry

/**
 * What the removal advice needs to know of a seat: when it was linked and the last day it
 * was seen (epoch day).
 */
data class SeatFacts(val linkedAt: Long?, val lastSeenDay: Long?)
