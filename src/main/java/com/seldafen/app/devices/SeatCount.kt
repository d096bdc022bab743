/*
 * Pairs a used count with a maximum count, both held as Long.
 */
package com.seldafen.app.devices

data class SeatCount(val used: Long, val max: Long)
