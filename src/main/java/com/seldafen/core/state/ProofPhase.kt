package com.seldafen.core.state

/** Where end-to-end proof of the session stands. */
enum class ProofPhase { UNPROVEN, PROVING, PROVEN, FAILED }
