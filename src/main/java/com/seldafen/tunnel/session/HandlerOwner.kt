package com.seldafen.tunnel.session

import android.os.Handler
import android.os.Looper

// [Owner] backed by an Android [Handler]; work runs on the handler's looper.
internal class HandlerOwner(private val handler: Handler) : Owner {
    override fun post(block: () -> Unit) {
        handler.post { block() }
    }

    override fun isCurrent(): Boolean = Looper.myLooper() == handler.looper

    override fun postDelayed(delayMs: Long, block: () -> Unit): () -> Unit {
        // The same Runnable instance is kept so removeCallbacks cancels exactly this delivery.
        val runnable = Runnable { block() }
        handler.postDelayed(runnable, delayMs)
        return { handler.removeCallbacks(runnable) }
    }
}
