package com.seldafen.tunnel.service

import com.seldafen.tunnel.net.ChannelRedial

/** Pairs a redial [policy] with the [after] callback that is given a Long value. */
class PushRedial(
    val policy: ChannelRedial,
    val after: (Long) -> Unit,
)
