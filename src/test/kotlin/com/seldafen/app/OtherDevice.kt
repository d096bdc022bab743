package com.seldafen.app

import com.seldafen.stubs.StubKeys
import com.seldafen.stubs.server.ControlPlaneStub
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Another device, as it meets the server: registered, linked to a new account (or to [account]),
 * given its mesh credential with a ticket issue, then on the sync socket.
 */
internal class OtherDevice(name: String, account: String? = null) {
    private val base = ControlPlaneStub.shared().baseUrl
    /**
     * A read timeout of zero means no timeout in OkHttp, so the long-lived socket body is never
     * cut off while it waits for frames.
     */
    private val http = OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build()
    private val seed = StubKeys.randomBytes(32)
    private val frames = LinkedBlockingQueue<JsonObject>()
    private val socket: String
    private val stream: String
    val memberId: String

    init {
        val key = StubKeys.hex(StubKeys.rawPublic(StubKeys.machineKeyPair(seed).public))
        // Registration is the only post made with withDevice = false; every later post passes the
        // default true to signedHeaders.
        post("/v1/device/register", buildJsonObject { put("mk_pub", key); put("platform", "android") }, withDevice = false)
        val number = account ?: post("/v1/account/create", JsonObject(emptyMap()))["account_number"]!!.jsonPrimitive.content
        post("/v1/account/link", buildJsonObject { put("account_number", number) })
        val epochs = Json.parseToJsonElement(http.newCall(Request.Builder().url("$base/v1/tokens/epochs").build()).execute().body!!.string())
        val free = epochs.jsonObject["epochs"]!!.jsonArray.map { it.jsonObject }.first { it["tier"]!!.jsonPrimitive.content == "free" }
        val notePk = StubKeys.randomBytes(32)
        val credential = post("/v1/tokens/issue", buildJsonObject {
            put("epoch_id", free["id"]!!)
            putJsonArray("blinded") { add("01") }
            putJsonArray("nonce_hash") { add(StubKeys.hex(StubKeys.randomBytes(32))) }
            putJsonObject("mesh") { put("mesh_pk", b64(StubKeys.randomBytes(32))); put("note_pk", b64(notePk)) }
        })["mesh_credential"]!!.jsonPrimitive.content
        // The socket URL carries, as hex, bytes 1 through 16 of the decoded credential
        // (copyOfRange's end is exclusive), 16 bytes in all.
        socket = "$base/v1/socket?mesh=" + StubKeys.hex(Base64.getDecoder().decode(credential).copyOfRange(1, 17))
        val open = http.newCall(Request.Builder().url(socket).build()).execute()
        stream = open.header("X-Stream")!!
        thread(isDaemon = true) {
            open.body!!.source().use { src ->
                while (true) {
                    val line = src.readUtf8Line() ?: break
                    // Blank lines are skipped. Every other line must parse as one JSON object, or
                    // the reading thread ends with an exception.
                    if (line.isNotBlank()) frames += Json.parseToJsonElement(line).jsonObject
                }
            }
        }
        frame { put("t", "hello"); put("credential", credential); put("name", name); put("kind", "computer") }
        // Blocks for up to 30 seconds for the welcome frame; memberId is taken from its
        // you.member_id.
        memberId = next("welcome")["you"]!!.jsonObject["member_id"]!!.jsonPrimitive.content
    }

    fun frame(body: JsonObjectBuilder.() -> Unit) {
        val req = Request.Builder().url("$socket&stream=$stream").post(buildJsonObject(body).toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().close()
    }

    /** The next frame of type [t] that [also] accepts, skipping others (30 s); [meanwhile] runs while none comes. */
    fun next(t: String, meanwhile: () -> Unit = {}, also: (JsonObject) -> Boolean = { true }): JsonObject {
        val until = System.currentTimeMillis() + 30_000
        while (true) {
            val f = frames.poll(50, TimeUnit.MILLISECONDS)
            // On an empty poll the deadline is checked first, so meanwhile runs only while time
            // remains. A frame of another type, or one that also rejects, is dropped for good, so
            // a later next call never sees it.
            if (f == null) check(System.currentTimeMillis() < until) { "no '$t' frame" }.also { meanwhile() }
            else if (f["t"]?.jsonPrimitive?.content == t && also(f)) return f
        }
    }

    private fun post(path: String, body: JsonObject, withDevice: Boolean = true): JsonObject {
        val bytes = body.toString().toByteArray()
        val req = Request.Builder().url(base + path).post(bytes.toRequestBody(JSON))
        // Signing covers the method, path, exact body bytes and the current time in whole seconds,
        // so the same byte array is both signed and sent.
        StubKeys.signedHeaders(seed, "POST", path, bytes, System.currentTimeMillis() / 1000, withDevice).forEach { (n, v) -> req.header(n, v) }
        http.newCall(req.build()).execute().use { r -> return Json.parseToJsonElement(r.body!!.string()).jsonObject }
    }

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    companion object {
        private val JSON = "application/json".toMediaType()
    }
}
