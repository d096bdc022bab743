package com.seldafen.tunnel.service

import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.net.ChannelRedial
import com.seldafen.tunnel.net.NetDriver
import com.seldafen.tunnel.net.NetRequest
import com.seldafen.tunnel.net.NetStream
import com.seldafen.tunnel.net.NetStreamListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import timber.log.Timber

/**
 * The session channel's client.
 *
 * Interpretation rules: recognized `type`s are parsed, unknowns — ignored. A frame longer
 * than [MAX_MESSAGE_BYTES] is ignored (keep listening).
 *
 * Implementation — a single stream of the unified [NetDriver], authenticated with a bearer
 * header.
 */
class SessionPush {
    /** Stops the channel: closes the stream and suppresses the redial its end would ask for. */
    fun stop() = onStop()

    private val onStop: () -> Unit

    /**
     * Private, so instances come only from dialNet and onStop is always that stream's stop
     * closure.
     */
    private constructor(onStop: () -> Unit) {
        this.onStop = onStop
    }

    companion object {
        private const val TAG = "NE"

        /** A frame longer than this is not a routine message — ignore it. */
        const val MAX_MESSAGE_BYTES = 4096

        /**
         * Frames carrying extra fields still decode instead of being dropped.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Only the known session-channel hosts may receive the bearer secret. */
        private fun isSessHost(host: String): Boolean =
            host == "channel.service-host.example" ||
                (host.startsWith("relay-node.") && host.endsWith(".edge-platform.example"))

        /** Dial the session channel on the given [NetDriver] stream. Only a `wss://` URL on a
         * known session host is accepted, before any credential is attached to the request;
         * otherwise, or when the stream doesn't start, returns `null`. A 101 answer marks the
         * channel opened on [redial]; [onEvent] delivers decoded push events; when the stream
         * ends without [stop], [onRedialDue] receives the redial delay from [redial]. */
        fun dialNet(
            net: NetDriver,
            url: String,
            sessionSecret: String,
            redial: ChannelRedial,
            onRedialDue: (Long) -> Unit,
            onEvent: (PushEvent) -> Unit,
        ): SessionPush? {
            val parsed =
                url.takeIf { it.startsWith("wss://") }
                    ?.let { it.removePrefix("wss://") }
                    ?.let { "https://$it".toHttpUrlOrNull() }
            // The host is checked before the request carrying the bearer secret is built.
            if (parsed == null || !isSessHost(parsed.host)) return null
            // encodedPath excludes the query, so it is reattached with its "?", giving
            // "/v1/x?a=1".
            val path = parsed.encodedPath +
                parsed.encodedQuery?.let { "?$it" }.orEmpty()
            val request =
                NetRequest(
                    "GET",
                    parsed.host,
                    path,
                    listOf("Authorization" to "Bearer $sessionSecret"),
                    ByteArray(0),
                )
            // Shared between the listener and the stop closure. Once set, the stream's end no
            // longer asks for a redial.
            val stopped = AtomicBoolean(false)
            Timber.tag(TAG).i("push: dialling the session channel")
            val stream: NetStream =
                net.startStream(
                    request,
                    null,
                    object : NetStreamListener {
                        override fun onAnswer(status: Int) {
                            // Only a 101 answer marks the channel opened; other statuses leave
                            // redial untouched.
                            if (status == 101) redial.opened(System.currentTimeMillis())
                        }

                        // Frames that interpret rejects are dropped and the stream keeps
                        // listening.
                        override fun onFrame(bytes: ByteArray) =
                            interpret(bytes.decodeToString())
                                ?.let(onEvent)
                                ?: Unit
                        override fun onEnded(opened: Boolean) {
                            if (stopped.get()) return
                            // Any end not caused by stop asks for a redial, whether or not the
                            // stream had opened.
                            onRedialDue(redial.ended(System.currentTimeMillis()))
                        }
                    },
                ) ?: return null
            return SessionPush {
                // Set before close so that an onEnded raised by the close already sees it.
                stopped.set(true)
                stream.close()
            }
        }

        /**
         * Decodes a push frame into a [PushEvent]: `revoked` maps its `reason` through
         * [ReasonCode.fromPushReason], `budget_low` carries the optional `remaining`. Oversized,
         * undecodable or unrecognized frames yield `null`.
         */
        fun interpret(text: String): PushEvent? {
            // Checked before decoding, so an oversized frame is never parsed.
            if (text.length > MAX_MESSAGE_BYTES) return null
            val frame =
                try {
                    json.decodeFromString(PushFrame.serializer(), text)
                } catch (e: Exception) {
                    // A decode failure yields null rather than ending the stream.
                    return null
                }
            // A revoked frame without a reason passes the empty string to fromPushReason.
            return when (frame.type) {
                "revoked" ->
                    PushEvent(ReasonCode.fromPushReason(frame.reason.orEmpty()), null, true)
                "budget_low" -> PushEvent(ReasonCode.SESSION_BUDGET_LOW, frame.remaining, false)
                else -> null
            }
        }
    }
}
