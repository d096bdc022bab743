package com.seldafen.tunnel.session

// The session's frame. [post] queues work on it and [isCurrent] tells whether the caller already
// runs on it.
interface Owner {
    fun post(block: () -> Unit)
    /**
     * Lets a caller skip a post when it already runs on the frame.
     */
    fun isCurrent(): Boolean
    // Delivers [block] once [delayMs] has elapsed on the frame; the result cancels the pending
    // delivery.
    fun postDelayed(delayMs: Long, block: () -> Unit): () -> Unit
}
