package com.seldafen.tunnel.identity

import com.seldafen.core.wire.ReasonCode

/** The ReasonCode of a [SendOutcome] answer. */
internal val sendCodeOf: (SendOutcome) -> ReasonCode? = ::answerCodeOf
