package com.seldafen.tunnel.identity

/** Records a remaining-count reading into [remaining]. */
internal fun TunnelIdentity.remainingRecorder(remaining: RemainingToday): (Int?) -> Unit = remaining::record
