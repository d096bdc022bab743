package com.seldafen.tunnel.net

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.seldafen.tunnel.identity.TunnelIdentity

/**
 * The scheduled wake: pokes the driver ([NetDriver.poke]), if there is one,
 * and finishes.
 */
class NetWakeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): ListenableWorker.Result {
        // With no driver this does nothing.
        TunnelIdentity.of(applicationContext).net?.poke()
        // Success is always reported, so WorkManager never retries a wake.
        return ListenableWorker.Result.success()
    }
}
