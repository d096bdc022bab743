package com.seldafen.tunnel.identity

import android.content.Context

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import timber.log.Timber

internal object RefillWake {
    private const val REFILL_WORK = "fvpn_tunnel_identity_voucher_refill"

    /**
     * Move the one pending refill to [due] (seconds, same clock as [now]), or
     * cancel it when null. Calls from inside the worker append to the chain,
     * since REPLACE would cancel the running worker, and never cancel;
     * host-side calls replace the pending request. Scheduling errors are
     * logged, not thrown.
     */
    fun move(
        context: Context,
        due: Long?,
        now: Long,
        insideWorker: Boolean,
    ) {
        val result =
            runCatching {
                val workManager = WorkManager.getInstance(context)
                if (due == null) {
                    // Cancelling from inside the worker would also cancel the worker that is
                    // running now, so a null due time leaves the chain unchanged.
                    if (!insideWorker) {
                        workManager.cancelUniqueWork(REFILL_WORK)
                    }
                } else {
                    val request =
                        OneTimeWorkRequestBuilder<VoucherRefillWorker>()
                            .setInitialDelay((due - now).coerceAtLeast(0), TimeUnit.SECONDS)
                            .build()
                    workManager.enqueueUniqueWork(
                        REFILL_WORK,
                        if (insideWorker) {
                            // This queues the request after the running worker. If the existing
                            // work has failed or been cancelled, the request replaces it instead
                            // of inheriting its failure.
                            ExistingWorkPolicy.APPEND_OR_REPLACE
                        } else {
                            ExistingWorkPolicy.REPLACE
                        },
                        request,
                    )
                }
            }
        // Only the exception's class name is logged. The caller never sees the error.
        result.exceptionOrNull()?.let { e ->
            Timber.w(
                "identity: refill scheduling failed err=%s",
                e.javaClass.simpleName,
            )
        }
    }
}
