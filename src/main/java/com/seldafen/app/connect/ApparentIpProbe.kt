package com.seldafen.app.connect

import com.seldafen.app.account.ip.isIpChoice
import com.seldafen.app.demo.demoApparentIp
import com.seldafen.app.demo.demoApparentIpFor
import com.seldafen.tunnel.door.Trace
import com.seldafen.tunnel.mesh.TunnelMesh
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a public exit trace to show which IP and country connections appear to come from,
 * and how long the read took.
 *
 * Best-effort: any network error yields [ApparentIpResult.Failed] rather than throwing.
 */
object ApparentIpProbe {
    /**
     * Set separately on the connect and on each read, so a slow answer can exceed this in total.
     */
    private const val TIMEOUT_MILLIS = 5_000

    /**
     * System property naming an origin (`scheme://host[:port]`) that every probe URL is sent to
     * instead of its own host, e.g. a trace server on this machine for a test run.
     */
    const val ORIGIN_PROPERTY = "seldafen.apparent_ip.origin"

    /** [url] with its origin replaced by the one [ORIGIN_PROPERTY] names; unchanged when unset. */
    internal fun retarget(url: String): String =
        System.getProperty(ORIGIN_PROPERTY)?.takeIf { it.isNotBlank() }?.let { it.trimEnd('/') + URL(url).file } ?: url

    /**
     * The endpoint the probe reads: the family's own trace URL when a family is pinned, else the
     * exit URL for [choice], else the hosted default — except when a specific IP was chosen and
     * no exit exists for it. `null` then means the probe has no honest target and must not run.
     */
    internal fun urlFor(
        family: ApparentIpFamily?,
        choice: String?,
        exitUrl: (String?) -> String? = Trace::exitUrl,
    ): String? =
        family?.traceUrl
            ?: exitUrl(choice) ?: ("https://probe.example/cdn-cgi/trace".takeUnless { choice?.let(::isIpChoice) == true })

    /**
     * [family] pins the probe to one protocol so dual-stack hosts can show both exits at once;
     * `null` leaves the endpoint to the exit or the default.
     */
    suspend fun fetch(family: ApparentIpFamily? = null, choice: String? = null): ApparentIpResult =
        withContext(Dispatchers.IO) {
            // Demo mode answers with a fixture instead of a live read.
            (if (family == null) demoApparentIp() else demoApparentIpFor(family))?.let { return@withContext it }
            // With a developer tunnel config active, no live read is made.
            if (TunnelMesh.devConfigActive) return@withContext ApparentIpResult.Failed
            // A chosen IP with no exit gives no target; failing here keeps the hosted default from
            // reporting an IP the user did not pick.
            val url = urlFor(family, choice)?.let(::retarget) ?: return@withContext ApparentIpResult.Failed
            // Taken before connecting, so the reported time covers connect, request and body read,
            // not just one round trip.
            val startedAt = System.currentTimeMillis()
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = TIMEOUT_MILLIS
                    readTimeout = TIMEOUT_MILLIS
                    requestMethod = "GET"
                }
                // Non-200 answers are not parsed, since their body need not be a trace.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext ApparentIpResult.Failed
                // Only the first KB of the trace is read; bounding the read also bounds what a
                // misbehaving answer can make the process buffer.
                val body =
                    connection.inputStream.bufferedReader().use { reader ->
                        val text = CharArray(1025)
                        // A single read may return fewer chars than asked, so this loop keeps
                        // filling until the buffer is full or the stream ends; a longer body is
                        // cut, not rejected.
                        var total = 0
                        while (total < text.size) {
                            val read = reader.read(text, total, text.size - total)
                            if (read < 0) break
                            total += read
                        }
                        String(text, 0, total)
                    }
                // A cut or malformed body that yields no reading counts as a failure, not a
                // partial result.
                val reading = Trace.parse(body) ?: return@withContext ApparentIpResult.Failed
                ApparentIpResult.Loaded(
                    ApparentIp(
                        ip = reading.ip,
                        country = reading.loc,
                        rttMillis = System.currentTimeMillis() - startedAt,
                    ),
                )
            } catch (_: IOException) {
                // Timeouts are IOExceptions too, so they land here as well.
                ApparentIpResult.Failed
            } finally {
                // Runs on every path, including the early returns inside the try.
                connection?.disconnect()
            }
        }
}
