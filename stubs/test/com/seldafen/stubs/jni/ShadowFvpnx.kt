// Stand-in for the native library libfvpn_jni (which can't be had): the fvpnx HTTP engine. Real
// HTTP with okhttp; every host the code names goes to the control-plane stand-in named by the
// system property `seldafen.controlPlane` (unset: the shared one, started then). Events go back through FvpnxHost.onEvent. A stream is
// the server's plain-HTTP one: an answer with `X-Stream: id` stays open and brings one frame per
// line; frames the app sends are POSTed to the same path with `stream=id`.
package com.seldafen.stubs.jni

import android.content.Context
import com.seldafen.jni.Fvpnx
import com.seldafen.jni.FvpnxHost
import com.seldafen.stubs.StubKeys
import com.seldafen.stubs.server.ControlPlaneStub
import java.io.IOException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Fvpnx::class)
class ShadowFvpnx {

    class Engine(val config: JsonObject, val host: FvpnxHost) {
        val cancelled: MutableSet<Long> = ConcurrentHashMap.newKeySet()
        /** Open streams by call id: the request that opened them, the server's id and the answer being read. */
        val streams = ConcurrentHashMap<Long, Triple<JsonObject, String, Response>>()
        @Volatile var adopted: JsonObject? = null
        @Volatile var routeHints = true
        @Volatile var routeReports = false
    }

    @Implementation
    fun platformInit(context: Context): Int = 0

    @Implementation
    fun setPath(live: Boolean, networkHandle: Long) {
        path = live to networkHandle
    }

    @Implementation
    fun create(configJson: String, host: FvpnxHost): Long {
        val config = ShadowDoor.obj(configJson) ?: return 0L
        return nextId.incrementAndGet().also { engines[it] = Engine(config, host) }
    }

    /** Starts a command; its events follow on a worker thread, keyed by the returned id. */
    @Implementation
    fun call(handle: Long, callJson: String): Long {
        val e = engines[handle] ?: return -3
        val cmd = ShadowDoor.obj(callJson) ?: return -8
        val id = nextId.incrementAndGet()
        when (cmd.text("kind")) {
            "send" -> work { send(e, id, cmd["request"] as? JsonObject ?: return@work failed(e, id, "cp.bad_request")) }
            "queue_report" -> work { queueReport(e, id, cmd) }
            "catalog_fetch" -> work { catalogFetch(e, id, cmd.text("doc") == "epochs", (cmd["cached"] as? JsonPrimitive)?.longOrNull) }
            "catalog_adopted" -> e.adopted = cmd
            "placement" -> work {
                // No lookup of where the device is: the placement is the locale's country.
                emit(e, buildJsonObject {
                    put("kind", "placement"); put("req", id)
                    put("cc", cmd.text("locale").orEmpty().uppercase()); put("net", "unknown")
                })
            }
            "connect_rungs" -> work {
                emit(e, buildJsonObject {
                    put("kind", "connect_rungs"); put("req", id)
                    put("rungs", buildJsonArray {
                        add(buildJsonObject { put("kind", "direct"); put("host", API_HOST); put("ech", false) })
                    })
                })
            }
            "report_pending" -> work {
                emit(e, buildJsonObject { put("kind", "report_pending"); put("call_id", id); put("credential", JsonNull) })
            }
            "route_hints" -> e.routeHints = (cmd["on"] as? JsonPrimitive)?.contentOrNull == "true"
            "route_reports" -> e.routeReports = (cmd["on"] as? JsonPrimitive)?.contentOrNull == "true"
            "report_minted" -> Unit
            else -> return -8
        }
        return id
    }

    /** A frame for an open stream, POSTed to the stream's path; -1 when no such stream is open. */
    @Implementation
    fun send(handle: Long, callId: Long, bytes: ByteArray): Int {
        val e = engines[handle] ?: return -3
        val (opened, id, _) = e.streams[callId] ?: return -1
        val path = opened.text("path").orEmpty()
        val post = buildJsonObject {
            put("method", "POST"); opened.text("host")?.let { put("host", it) }
            put("path", path + (if ('?' in path) "&" else "?") + "stream=" + id)
            put("headers", buildJsonArray { add(buildJsonArray { add(JsonPrimitive("Content-Type")); add(JsonPrimitive("application/json")) }) })
            put("body", Base64.getEncoder().encodeToString(bytes))
        }
        work { runCatching { http(post).close() } }
        return 0
    }

    @Implementation
    fun cancel(handle: Long, callId: Long): Int {
        val e = engines[handle] ?: return -3
        e.cancelled += callId
        e.streams.remove(callId)?.let { runCatching { it.third.close() } }
        return 0
    }

    @Implementation
    fun observe(handle: Long, obsJson: String): Int = if (engines[handle] == null) -3 else 0

    @Implementation
    fun free(handle: Long) {
        engines.remove(handle)
    }

    // --- the HTTP side ------------------------------------------------------------------------

    private fun send(e: Engine, id: Long, request: JsonObject) {
        val answer = try {
            http(request)
        } catch (x: IOException) {
            reach(e, false)
            return failed(e, id, "cp.unreachable")
        }
        reach(e, true)
        val stream = answer.header("X-Stream")
        if (answer.isSuccessful && stream != null) return openStream(e, id, request, stream, answer)
        answer.use { r ->
            emit(e, buildJsonObject {
                put("kind", "completed")
                put("call_id", id)
                put("status", r.code)
                put("headers", headersOf(r.headers))
                put("body", Base64.getEncoder().encodeToString(r.body?.bytes() ?: ByteArray(0)))
            })
        }
    }

    /** An open stream: answered as upgraded (101), then a frame per line until either side ends it. */
    private fun openStream(e: Engine, id: Long, request: JsonObject, stream: String, answer: Response) {
        e.streams[id] = Triple(request, stream, answer)
        emit(e, buildJsonObject { put("kind", "completed"); put("call_id", id); put("status", 101); put("headers", headersOf(answer.headers)); put("body", "") })
        val code = try {
            answer.body?.source()?.let { source ->
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    if (line.isNotBlank()) emit(e, buildJsonObject { put("kind", "frame"); put("call_id", id); put("bytes", Base64.getEncoder().encodeToString(line.toByteArray())) })
                }
            }
            "closed"
        } catch (x: IOException) {
            "cp.unreachable"
        } finally {
            runCatching { answer.close() }
        }
        if (e.streams.remove(id) != null) emit(e, buildJsonObject { put("kind", "stream_ended"); put("call_id", id); put("code", code) })
    }

    private fun queueReport(e: Engine, id: Long, cmd: JsonObject) {
        emit(e, buildJsonObject { put("kind", "report"); put("call_id", id); put("state", "queued") })
        val state = try {
            http(cmd["request"] as? JsonObject ?: return).use { if (it.isSuccessful) "sent" else "refused" }
        } catch (x: IOException) {
            return
        }
        emit(e, buildJsonObject { put("kind", "report"); put("call_id", id); put("state", state) })
    }

    /** GETs the signed document; its signature rides the StubKeys.HEADER_DOCUMENT_SIGNATURE header. */
    private fun catalogFetch(e: Engine, id: Long, epochs: Boolean, cached: Long?) {
        val request = buildJsonObject {
            put("method", "GET")
            put("host", if (epochs) API_HOST else CATALOG_HOST)
            put("path", if (epochs) "/v1/tokens/epochs" else "/v3/catalog.json")
            put("headers", buildJsonArray {
                cached?.let { add(buildJsonArray { add(JsonPrimitive("If-None-Match")); add(JsonPrimitive(it.toString())) }) }
            })
            put("body", "")
        }
        val r = try {
            http(request)
        } catch (x: IOException) {
            reach(e, false)
            return failed(e, id, "cp.unreachable")
        }
        reach(e, true)
        r.use {
            val doc = it.body?.bytes() ?: ByteArray(0)
            val sig = it.header(StubKeys.HEADER_DOCUMENT_SIGNATURE)
            val generatedAt = ShadowFvpn.parse(doc)?.let { root -> with(ShadowFvpn) { root.long("generated_at") } }
            when {
                it.code == 304 || (cached != null && generatedAt == cached) -> emit(e, buildJsonObject {
                    put("kind", "catalog"); put("call_id", id); put("outcome", "unchanged"); put("source", "primary")
                })
                !it.isSuccessful || sig == null || generatedAt == null ->
                    failed(e, id, if (it.code >= 500) "cp.internal" else "cp.bad_request")
                else -> emit(e, buildJsonObject {
                    put("kind", "catalog"); put("call_id", id); put("outcome", "fresh")
                    put("doc", Base64.getEncoder().encodeToString(doc))
                    put("sig", Base64.getEncoder().encodeToString(sig.toByteArray()))
                    put("generated_at", generatedAt)
                    put("source", "primary")
                })
            }
        }
    }

    private fun reach(e: Engine, ok: Boolean) = emit(e, buildJsonObject {
        put("kind", "reach")
        putJsonObject("state") {
            if (ok) { put("kind", "ready"); put("reach_kind", "direct") } else { put("kind", "failed"); put("code", "cp.unreachable") }
        }
    })

    private fun failed(e: Engine, id: Long, code: String) =
        emit(e, buildJsonObject { put("kind", "failed"); put("call_id", id); put("code", code) })

    private fun emit(e: Engine, event: JsonObject) {
        val id = (event["call_id"] ?: event["req"])?.jsonPrimitive?.longOrNull
        if (id != null && id in e.cancelled) return
        e.host.onEvent(event.toString())
    }

    companion object {
        const val API_HOST = "api.vpn.example"
        const val CATALOG_HOST = "catalog.example"
        const val SETTING = "seldafen.controlPlane"

        private val nextId = AtomicLong(0)
        val engines = ConcurrentHashMap<Long, Engine>()

        @Volatile var path: Pair<Boolean, Long> = false to 0L

        private val pool = Executors.newCachedThreadPool { r -> Thread(r, "fvpnx-stand-in").apply { isDaemon = true } }
        private fun work(block: () -> Unit) {
            pool.execute { runCatching(block) }
        }

        private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()

        /**
         * One request to the control-plane stand-in: same method, path, headers (the named host in
         * Host) and body. Without the setting, the shared stand-in is started and used.
         */
        fun http(request: JsonObject): Response {
            val base = System.getProperty(SETTING)?.trimEnd('/') ?: ControlPlaneStub.shared().baseUrl
            val method = request.text("method") ?: "GET"
            val headers = (request["headers"] as? JsonArray).orEmpty().map {
                val pair = it.jsonArray
                pair[0].jsonPrimitive.content to pair[1].jsonPrimitive.content
            }
            val body = request.text("body")?.let { Base64.getDecoder().decode(it) } ?: ByteArray(0)
            val type = headers.firstOrNull { it.first.equals("Content-Type", true) }?.second?.toMediaTypeOrNull()
            val builder = Request.Builder().url(base + (request.text("path") ?: "/"))
            headers.forEach { (n, v) -> builder.addHeader(n, v) }
            request.text("host")?.let { builder.header("Host", it) }
            builder.method(method, if (method == "GET" || method == "HEAD") null else body.toRequestBody(type))
            return client.newCall(builder.build()).execute()
        }

        private fun headersOf(h: Headers) = buildJsonArray {
            h.forEach { (n, v) -> add(buildJsonArray { add(JsonPrimitive(n)); add(JsonPrimitive(v)) }) }
        }

        private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    }
}
