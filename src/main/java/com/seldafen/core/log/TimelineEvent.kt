/*
 * Holds one timeline entry: a millisecond stamp and its text line.
 */
package com.seldafen.core.log

data class TimelineEvent(val millis: Long, val line: String)
