package com.seldafen.tunnel.log

/** One record of the debug ring; [level] is a Rust log level. */
data class RingRecord(val seq: Long, val millis: Long, val level: Int, val line: String)
