package com.seldafen.tunnel.service

import com.seldafen.core.wire.ConnectWire
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Voucher
import com.seldafen.tunnel.identity.VoucherStore
import com.seldafen.tunnel.ip.IpDoor
import com.seldafen.tunnel.net.NetDriver
import com.seldafen.tunnel.net.NetFailure
import com.seldafen.tunnel.net.NetRequest
import com.seldafen.tunnel.net.publishReachRung

import java.io.IOException
import java.net.Socket
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

private const val TAG = "NE"

/**
 * Sends connect requests over a [NetDriver] and turns the response into a
 * [ConnectReply], or a [ProviderFailure.ConnectRefused] when refused.
 *
 * A stored voucher that is bound to another location is not presented; the
 * attempt fails with [ProviderFailure.NoVoucher] (ticket in use).
 */
class ConnectClient(
    baseUrl: String,
    protect: (Socket) -> Boolean,
    internal val vouchers: VoucherStore,
) {
    /** Connect with a stored voucher for the given location. */
    suspend fun connect(
        voucher: Voucher,
        location: String,
        body: String,
        net: NetDriver?,
    ): ConnectReply {
        // The voucher claim and the network send both run on the IO dispatcher, off the caller's
        // thread.
        return withContext(Dispatchers.IO) {
            // A missing driver fails like a transport error: NO_DRIVER maps back to cp_internal,
            // with transport code 5.
            val driver = net ?: throw transportRefusal(
                NetFailure(NO_DRIVER),
            )
            // The claim runs before any request, so a voucher bound to another location never goes
            // on the wire.
            if (!vouchers.claim(voucher, location)) {
                Timber.tag(TAG)
                    .e("connect: voucher bound to another location, not presenting it")
                throw ProviderFailure.NoVoucher(ReasonCode.CP_TICKET_IN_USE)
            }
            postNet(driver, voucher, body)
        }
    }

    /**
     * Connect with a caller-supplied authorization; a refusal carries the
     * decoded IP answer.
     */
    suspend fun connectDedicated(
        authorization: String,
        body: String,
        net: NetDriver?,
    ): ConnectReply {
        return withContext(Dispatchers.IO) {
            val driver = net ?: throw transportRefusal(
                NetFailure(NO_DRIVER),
            )
            postNet(driver, authorization, body, dedicated = true)
        }
    }

    /**
     * The voucher path is never dedicated, so its refusals never carry an IP answer.
     */
    internal suspend fun postNet(
        net: NetDriver,
        voucher: Voucher,
        body: String,
    ): ConnectReply = postNet(net, voucher.authorization, body, dedicated = false)

    internal suspend fun postNet(
        net: NetDriver,
        authorization: String,
        body: String,
        dedicated: Boolean,
    ): ConnectReply {
        val request = NetRequest(
            method = "POST",
            host = CONNECT_HOST,
            path = "/v1/connect",
            headers = listOf(
                "Authorization" to authorization,
                "Content-Type" to "application/json",
            ),
            body = body.toByteArray(Charsets.UTF_8),
        )
        // Only an IOException becomes a transport refusal; any other exception propagates
        // unchanged.
        val response = try {
            net.send(request)
        } catch (cause: IOException) {
            throw transportRefusal(cause)
        }
        // Publish the reach the driver ended up on.
        publishReachRung(net.reach.value)
        // send returned a response, so the header is always reported as sent here.
        return connectOutcome(response.status, response.body.decodeToString(), true, dedicated)
    }

    /** The refusal raised when the request could not be delivered. */
    internal fun transportRefusal(failure: IOException): ProviderFailure.ConnectRefused =
        ProviderFailure.ConnectRefused(code = transportReason(failure), transportCode = 5)

    private fun connectOutcome(
        status: Int,
        text: String,
        headerWasSent: Boolean,
        dedicated: Boolean = false,
    ): ConnectReply {
        // Any 2xx status is success, and the body is returned as text without parsing.
        if (status in 200..299) {
            return ConnectReply(text, headerWasSent)
        }
        val code = ReasonCode.fromErrorBody(text)
        Timber.tag(TAG).e(
            "connect: refused status=%d reason=%s",
            status, code.id,
        )
        // Only the dedicated path decodes an IP answer; the clock is passed in whole seconds, e.g.
        // 12_345 ms gives 12.
        val ipAnswer = if (dedicated) {
            IpDoor.answer("connect", status, text, System.currentTimeMillis() / 1000)
        } else {
            null
        }
        // The same error body supplies both the reason code and the better-location hint.
        throw ProviderFailure.ConnectRefused(
            code = code,
            httpStatus = status,
            headerWasSent = headerWasSent,
            better = ConnectWire.betterLocation(text),
            ip = ipAnswer,
        )
    }

    companion object {
        /** Host that receives connect requests. */
        const val CONNECT_HOST = "sess.connect.example"

        /** Failure code used when no driver is given. */
        internal val NO_DRIVER = ReasonCode.CP_INTERNAL.id
    }
}

/**
 * Map a transport failure onto a reason: a [NetFailure] presents its own code
 * when known, an unknown host maps to cp_dns_blocked, anything else to
 * cp_unreachable.
 */
fun transportReason(failure: IOException): ReasonCode = when (failure) {
    is NetFailure -> ReasonCode.entries.firstOrNull { it.id == failure.code } ?: ReasonCode.CP_UNREACHABLE
    is UnknownHostException -> ReasonCode.CP_DNS_BLOCKED
    else -> ReasonCode.CP_UNREACHABLE
}
