package com.seldafen.tunnel.service

import com.seldafen.core.wire.ReasonCode

/** One decoded push: its reason [code], the [remaining] value a frame may carry,
 *  and whether the push is [terminal]. */
data class PushEvent(val code: ReasonCode, val remaining: Long?, val terminal: Boolean)
