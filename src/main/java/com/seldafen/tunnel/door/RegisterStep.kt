package com.seldafen.tunnel.door

import com.seldafen.core.wire.ReasonCode

/** One turn of the state machine: the next state, the act to do, and an optional reason code. */
data class RegisterStep(
    val state: RegisterState,
    val doing: RegisterDo,
    val code: ReasonCode?,
)
