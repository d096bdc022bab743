package com.seldafen.tunnel.session

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** Internal timeout action. */
internal class SignOutTimeout(private val inputs: SessionInputs) {
    /** Wait, for at most 2 s, until the owner has run a posted marker. */
    suspend operator fun invoke() {
        val done = CompletableDeferred<Unit>()
        inputs.rt.owner.post { done.complete(Unit) }
        // A timeout gives null, which is discarded, so the caller resumes after at most 2000 ms.
        withTimeoutOrNull(2000L) { done.await() }
    }
}
