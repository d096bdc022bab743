package com.seldafen.tunnel.session

/** Internal await-rest action. */
internal class SignOutAwaitRest(private val receiver: SessionRuntime) {
    /** Wait for the runtime to come to rest. */
    suspend operator fun invoke() {
        // Suspends until the runtime reports rest, with no timeout on the wait.
        receiver.awaitRest()
    }
}
