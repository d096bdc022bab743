package com.seldafen.tunnel.identity

import com.seldafen.jni.FvpnIdentity

/**
 * A device's machine identity: seed, public key and hashed device
 * identifier.
 *
 * Keypair generation and the hashed device identifier are owned by the
 * tunnel-core crypto, exposed through [FvpnIdentity].
 */
class MachineKey(
    val seed: ByteArray,
    val publicKey: ByteArray,
    /** Device identifier derived from the public key. */
    val deviceHash: String,
) {
    companion object {
        /**
         * Generate a fresh identity from a new machine seed.
         */
        fun generate(): MachineKey = from(FvpnIdentity.generateMachineSeed())

        /** Rebuild an identity from a persisted seed. */
        fun from(seed: ByteArray): MachineKey {
            // Public key and device hash are recomputed from the seed, so the seed is the only
            // part that must be persisted to rebuild the identity.
            val pub = FvpnIdentity.machinePublicKey(seed)
            return MachineKey(seed, pub, FvpnIdentity.deviceHash(pub))
        }
    }
}
