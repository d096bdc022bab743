package com.seldafen.tunnel.session

// What an install reports back to the engine.
internal data class Install(val budget: Long?, val bytesUsed: Long?, val banked: Long, val udpMarked: Boolean, val plain: Boolean = false)
