package com.seldafen.app.account

/** Remaining connections and the wait in seconds, each when known. */
data class ConnectionsSection(val remaining: Long?, val waitSeconds: Long?)
