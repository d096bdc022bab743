package com.seldafen.app.account.ip

import android.content.Context
import com.seldafen.tunnel.ip.IpRelease
import java.util.concurrent.CancellationException

/**
 * Releases a dedicated-location lease through [IpRelease].
 *
 * A failure does not surface to the caller: a release that cannot be prepared yields no
 * call, and a failed release call is ignored.
 */
object IpLeave {

    /**
     * Fetches the release body and returns the call that posts it, or null when the body
     * could not be obtained. The body is captured here, so the returned call only has to
     * post it.
     */
    suspend fun prepare(context: Context): (suspend () -> Unit)? {
        val body = try {
            IpRelease.body(context.applicationContext)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops; any other failure
            // becomes a null result and no call.
            throw e
        } catch (e: Exception) {
            null
        } ?: return null
        return suspend {
            try {
                IpRelease.post(context.applicationContext, body)
            } catch (e: CancellationException) {
                // Cancellation still propagates here; every other failure ends the call quietly.
                throw e
            } catch (e: Exception) {
                // A failed release is ignored.
            }
        }
    }
}
