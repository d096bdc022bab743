package com.seldafen.tunnel.service

import com.seldafen.core.state.RepairAck

/**
 * A repair outcome together with its timestamp in epoch seconds.
 */
data class RepairAcknowledgement(val ack: RepairAck, val atEpochSeconds: Long)
