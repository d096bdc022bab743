/*
 * Opens a per-mesh sync connection as a stream on the current NetDriver, and returns a Conn that
 * queues outgoing text until the stream is bound, then writes it straight through. openSync checks
 * the URL with syncRequest and starts the stream with a deadline 20 seconds past the clock. It
 * forwards answer, frame and end events to the SyncListener. Name lookups go to the inner
 * MeshNames.
 */
package com.seldafen.tunnel.mesh

import com.seldafen.tunnel.BuildConfig
import com.seldafen.tunnel.net.NetDriver
import com.seldafen.tunnel.net.NetRequest
import com.seldafen.tunnel.net.NetStream
import com.seldafen.tunnel.net.NetStreamListener
import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import timber.log.Timber

class EngineSyncTransports(
    inner: MeshNames,
    private val syncUrl: String,
    private val net: () -> NetDriver?,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : MeshTransports, MeshNames by inner {


    override fun openSync(meshIdHex: String, listener: SyncListener): SyncConn {
        val request = syncRequest("$syncUrl?mesh=$meshIdHex")
        val driver = net()
        // With no valid request or no driver, the listener gets onClosed at once and a connection
        // whose every send returns false.
        if (request == null || driver == null) return closedAtOnce(listener)
        val conn = Conn()
        val stream = driver.startStream(request, clock() + OPEN_DEADLINE_MILLIS,
            object : NetStreamListener {
                override fun onAnswer(status: Int) {
                    if (status == 101) listener.onOpen()
                }

                override fun onFrame(bytes: ByteArray) {
                    listener.onText(bytes.decodeToString())
                }

                override fun onEnded(opened: Boolean) {
                    // close sets stopped before closing the stream, so ends the caller caused
                    // itself do not reach onClosed.
                    if (!conn.stopped) listener.onClosed()
                }
            }
        ) ?: return closedAtOnce(listener)
        Timber.tag(TAG).i("[NET] mesh: sync on the Driver")
        // Binding happens only after startStream returns, so text sent from onOpen before this
        // point waits in the early queue and is flushed here in order.
        conn.bind(stream)
        return conn
    }

    private fun closedAtOnce(listener: SyncListener): SyncConn {
        listener.onClosed()
        return object : SyncConn {
            override fun send(text: String): Boolean = false
            override fun close() {}
        }
    }

    private class Conn : SyncConn {
        @Volatile
        var stopped = false
            private set
        private var stream: NetStream? = null
        private val early = java.util.ArrayList<ByteArray>()

        @Synchronized
        fun bind(s: NetStream) {
            stream = s
            early.forEach(s.send)
            early.clear()
        }

        @Synchronized
        override fun send(text: String): Boolean {
            if (stopped) return false
            val bytes = text.toByteArray(Charsets.UTF_8)
            val live = stream
            if (live != null) return live.send(bytes).let { true }
            early += bytes
            return true
        }

        override fun close() {
            val live: NetStream? = synchronized(this) {
                stopped = true
                stream
            }
            live?.close()
        }
    }


    companion object {
        private const val TAG = "NE"
        private const val OPEN_DEADLINE_MILLIS = 20_000L

        // Accepts only the known sync endpoint with a mesh query; anything else yields null.
        fun syncRequest(url: String): NetRequest? {
            val wss = url.takeIf { it.startsWith("wss://") } ?: return null
            // OkHttp's HttpUrl parses only http and https, so the scheme is swapped before host,
            // port, path and query are checked.
            val manned = ("https://" + wss.removePrefix("wss://")).toHttpUrlOrNull()
            if (
                manned == null ||
                manned.host != URI(BuildConfig.MESH_SYNC_URL).host ||
                manned.port != 443 ||
                manned.encodedPath != "/v1/socket" ||
                manned.encodedQuery?.startsWith("mesh=") != true
            ) {
                return null
            }
            return NetRequest("GET", manned.host, "/v1/socket?" + manned.encodedQuery, emptyList(), ByteArray(0))
        }
    }
}
