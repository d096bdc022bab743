package com.seldafen.app

import android.os.Looper
import com.seldafen.app.account.CreateResult
import com.seldafen.app.mesh.GrantState
import com.seldafen.app.mesh.MemberState
import com.seldafen.app.mesh.MeshViewModel
import com.seldafen.app.mesh.SyncState
import com.seldafen.stubs.KeystoreStandIn
import com.seldafen.stubs.StubKeys
import com.seldafen.stubs.server.ControlPlaneStub
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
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
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Mesh sharing (jobs 21, 22): a share code that a device of another account makes is typed in
 * here; once its sharer approves, the app shows the exit shared with this device.
 */
@RunWith(RobolectricTestRunner::class)
class MeshSharingTest {
    private val app get() = RuntimeEnvironment.getApplication() as FvpnApplication

    @Test
    fun aShareCodeMadeOnAnotherDeviceIsAcceptedHere() {
        val graph = app.graph
        val created = runBlocking { graph.accountRepository.create() } as CreateResult.Created
        runBlocking { graph.accountRepository.linkCommit(created.accountNumber) }
        runBlocking { graph.entitlementStore.refresh(true) }
        val mesh = MeshViewModel()
        mesh.setMeshOn(true)
        await("this device in its mesh") {
            mesh.uiState.value.takeIf { it.syncState == SyncState.SYNCED && it.self?.state == MemberState.ADMITTED && it.self?.memberId?.isNotEmpty() == true }
        }

        val laptop = OtherDevice("Laptop")
        laptop.frame { put("t", "invite_create"); put("re", 1); put("exit_member", laptop.memberId); put("scope", "exit") }
        val code = laptop.next("invite")["code"]!!.jsonPrimitive.content

        mesh.enterCode(code)
        val grant = laptop.next("state") { (it["grants_out"] as JsonArray).isNotEmpty() }["grants_out"]!!.jsonArray.first().jsonObject
        assertEquals("pending", grant["state"]!!.jsonPrimitive.content)
        laptop.frame { put("t", "grant_approve"); put("grant_id", grant["grant_id"]!!) }

        val shared = await("the shared exit") { mesh.uiState.value.grantsSharedWithMe.firstOrNull { it.state == GrantState.ACTIVE } }
        assertEquals("Laptop", shared.exitName)
    }

    private fun <T : Any> await(what: String, found: () -> T?): T {
        val until = System.currentTimeMillis() + 30_000
        while (true) {
            found()?.let { return it }
            check(System.currentTimeMillis() < until) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            AppHost.runStartedServices()
            Thread.sleep(20)
        }
    }

    /**
     * A device of another account, as it meets the server: registered, linked to a new account,
     * given its mesh credential with a ticket issue, then on the sync socket.
     */
    private class OtherDevice(name: String) {
        private val base = ControlPlaneStub.shared().baseUrl
        private val http = OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build()
        private val seed = StubKeys.randomBytes(32)
        private val frames = LinkedBlockingQueue<JsonObject>()
        private val socket: String
        private val stream: String
        val memberId: String

        init {
            val key = StubKeys.hex(StubKeys.rawPublic(StubKeys.machineKeyPair(seed).public))
            post("/v1/device/register", buildJsonObject { put("mk_pub", key); put("platform", "android") }, withDevice = false)
            val number = post("/v1/account/create", JsonObject(emptyMap()))["account_number"]!!.jsonPrimitive.content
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
            socket = "$base/v1/socket?mesh=" + StubKeys.hex(Base64.getDecoder().decode(credential).copyOfRange(1, 17))
            val open = http.newCall(Request.Builder().url(socket).build()).execute()
            stream = open.header("X-Stream")!!
            thread(isDaemon = true) {
                open.body!!.source().use { src ->
                    while (true) {
                        val line = src.readUtf8Line() ?: break
                        if (line.isNotBlank()) frames += Json.parseToJsonElement(line).jsonObject
                    }
                }
            }
            frame { put("t", "hello"); put("credential", credential); put("name", name); put("kind", "computer") }
            memberId = next("welcome")["you"]!!.jsonObject["member_id"]!!.jsonPrimitive.content
        }

        fun frame(body: JsonObjectBuilder.() -> Unit) {
            val req = Request.Builder().url("$socket&stream=$stream").post(buildJsonObject(body).toString().toRequestBody(JSON)).build()
            http.newCall(req).execute().close()
        }

        /** The next frame of type [t] that [also] accepts, skipping others. */
        fun next(t: String, also: (JsonObject) -> Boolean = { true }): JsonObject {
            while (true) {
                val f = frames.poll(30, TimeUnit.SECONDS) ?: error("no '$t' frame")
                if (f["t"]?.jsonPrimitive?.content == t && also(f)) return f
            }
        }

        private fun post(path: String, body: JsonObject, withDevice: Boolean = true): JsonObject {
            val bytes = body.toString().toByteArray()
            val req = Request.Builder().url(base + path).post(bytes.toRequestBody(JSON))
            StubKeys.signedHeaders(seed, "POST", path, bytes, System.currentTimeMillis() / 1000, withDevice).forEach { (n, v) -> req.header(n, v) }
            http.newCall(req.build()).execute().use { r -> return Json.parseToJsonElement(r.body!!.string()).jsonObject }
        }

        private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

        companion object {
            private val JSON = "application/json".toMediaType()
        }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            ControlPlaneStub.shared()
            KeystoreStandIn.install()
        }
    }
}
