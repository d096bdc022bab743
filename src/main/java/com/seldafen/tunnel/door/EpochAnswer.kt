package com.seldafen.tunnel.door

import com.seldafen.tunnel.identity.EpochEntry

/**
 * An answer carrying an epoch entry, if there is one.
 */
data class EpochAnswer(val epoch: EpochEntry?)
