package com.seldafen.tunnel.identity

import android.content.Context
import com.seldafen.tunnel.ip.meAddons
import com.seldafen.tunnel.mesh.TunnelMesh
import com.seldafen.tunnel.service.TunnelStore
import com.seldafen.tunnel.service.sharedTunnelDataStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One authed call whose send failure comes back as a value instead of an exception.
 */
object DeviceApi {

    private const val ME_PATH = "/v1/me"

    sealed interface Outcome {
        /** The fully read reply. Any status is data here, never thrown; the caller classifies. */
        data class Sent(val status: Int, val body: String) : Outcome

        /** The send was throttled on the client side. */
        data object Throttled : Outcome

        /**
         * A failure while sending, named by its exception class. Both `Exception` and
         * `LinkageError` are caught so a failing send is a value and never a crash.
         */
        data class TransportFailed(val message: String) : Outcome
    }

    /**
     * Perform one raw authed call and return every reply code as data instead of branching
     * on exceptions.
     */
    suspend fun call(
        context: Context,
        method: String,
        path: String,
        body: String? = null,
        withDevice: Boolean = true,
        force: Boolean = false,
    ): Outcome = withContext(Dispatchers.IO) {
        val sent = try {
            TunnelIdentity.of(context).send(
                method = method,
                path = path,
                body = body?.toByteArray(),
                withDevice = withDevice,
                force = force,
            )
        } catch (e: CancellationException) {
            // Must come before the Exception clause, or a cancelled caller would get
            // TransportFailed and its cancellation would be swallowed.
            throw e
        } catch (e: Exception) {
            // Only the class name is kept, such as "SocketTimeoutException"; the exception message
            // is dropped.
            return@withContext Outcome.TransportFailed(e.javaClass.simpleName)
        } catch (e: LinkageError) {
            // LinkageError is an Error, not an Exception, so it needs its own clause to become a
            // value too.
            return@withContext Outcome.TransportFailed(e.javaClass.simpleName)
        }
        // This when is the block's result, so it must cover every SendOutcome variant.
        when (sent) {
            is SendOutcome.Throttled -> Outcome.Throttled
            is SendOutcome.Sent -> {
                val (status, text) = sent.response
                // Only an exact match on "/v1/me" with status 200 updates the cache and mesh.
                // Other statuses and paths are returned untouched.
                if (path == ME_PATH && status == 200) {
                    // Cache the entitlement carried by a successful `/v1/me` read; a body
                    // without a known tier is skipped.
                    parseMeEntitlement(text)?.let { (tier, maxHops) ->
                        TunnelStore(sharedTunnelDataStore(context))
                            .recordEntitlement(
                                tier,
                                maxHops,
                                System.currentTimeMillis() / 1000,
                                carrier = parseMeCarrierState(text),
                                carrierResetsAt = parseMeCarrierResetsAt(text),
                                addons = meAddons(text),
                            )
                    }
                    // Hand the `/v1/me` body to the mesh as well.
                    TunnelMesh.recordMe(context, text)
                }
                Outcome.Sent(status, text)
            }
        }
    }
}
