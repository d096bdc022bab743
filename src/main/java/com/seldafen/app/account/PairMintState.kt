/*
 * Tracks minting a device-pairing code through four states: idle, in progress, a ready code with
 * its expiry, or a failure carrying its reason entry.
 */
package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy

/** Lifecycle of minting a device-pairing code. */
sealed interface PairMintState {
    data object Idle : PairMintState
    data object Minting : PairMintState
    data class Ready(val code: String, val expiresAtEpochSeconds: Long) : PairMintState
    data class Failed(val entry: ReasonCopy.Entry) : PairMintState
}
