package com.seldafen.stubs.server

import com.seldafen.stubs.StubKeys
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The control-plane stand-in reached through plain HTTP, as a device signs its requests. */
class ControlPlaneStubTest {
    private lateinit var stub: ControlPlaneStub

    @Before
    fun start() {
        stub = ControlPlaneStub.start()
    }

    @After
    fun stop() {
        stub.stop()
    }

    class Answer(val status: Int, val text: String, val headers: Map<String, List<String>>) {
        val json: JsonObject get() = Json.parseToJsonElement(text).jsonObject
        fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    /** A device: its machine-key seed, signing each request as the app's signer does. */
    inner class Device(val seed: ByteArray = StubKeys.randomBytes(32)) {
        val publicHex = StubKeys.hex(StubKeys.rawPublic(StubKeys.machineKeyPair(seed).public))

        fun call(method: String, path: String, body: String? = null, withDevice: Boolean = true, extra: Map<String, String> = emptyMap()): Answer {
            val bytes = body?.toByteArray() ?: ByteArray(0)
            val signed = StubKeys.signedHeaders(seed, method, path, bytes, System.currentTimeMillis() / 1000, withDevice)
            return http(method, path, body, signed.toMap() + extra)
        }

        fun register(): Answer = call("POST", "/v1/device/register", """{"mk_pub":"$publicHex","platform":"android","store":"none"}""", withDevice = false)
    }

    private fun http(method: String, path: String, body: String?, headers: Map<String, String>): Answer {
        val c = URI(stub.baseUrl + path).toURL().openConnection() as HttpURLConnection
        c.requestMethod = method
        headers.forEach { (n, v) -> c.setRequestProperty(n, v) }
        if (body != null && method != "GET") {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = c.responseCode
        val text = (if (status < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
        return Answer(status, text, c.headerFields)
    }

    private fun JsonObject.s(key: String) = this[key]!!.jsonPrimitive.content

    /** A blinded free-tier ticket request (what the app's blinding sends), with [extra] fields. */
    private fun issueBody(extra: String = ""): String {
        val free = StubKeys.epochs.first { it.tier == "free" }
        val key = StubKeys.rsaPublic(free.spki)
        val k = (key.modulus.bitLength() + 7) / 8
        val m = StubKeys.encodedMessage(StubKeys.ticketMessage(free.id, StubKeys.randomBytes(32), StubKeys.randomBytes(16)), k)
        val r = BigInteger(1, StubKeys.randomBytes(k)).mod(key.modulus)
        val blinded = StubKeys.fixed(m.multiply(r.modPow(key.publicExponent, key.modulus)).mod(key.modulus), k)
        return """{"epoch_id":"${free.id}","blinded":["${StubKeys.hex(blinded)}"],"nonce_hash":["${StubKeys.hex(StubKeys.randomBytes(32))}"]$extra}"""
    }

    /** An open stream (the mesh's sync socket at [path], or a session channel): the frames it has received, and a way to send one. */
    inner class Sync(private val path: String, headers: Map<String, String> = emptyMap()) {
        private val frames = LinkedBlockingQueue<JsonObject>()
        private val conn = (URI(stub.baseUrl + path).toURL().openConnection() as HttpURLConnection).apply {
            headers.forEach { (n, v) -> setRequestProperty(n, v) }
        }
        val stream: String

        init {
            assertEquals(200, conn.responseCode)
            stream = conn.getHeaderField("X-Stream")
            thread(isDaemon = true) {
                runCatching {
                    conn.inputStream.bufferedReader().forEachLine { line ->
                        if (line.isNotBlank()) frames.put(Json.parseToJsonElement(line).jsonObject)
                    }
                }
            }
        }

        fun send(frame: String) = assertEquals(202, http("POST", "$path&stream=$stream", frame, emptyMap()).status)

        /** The next frame of kind [t], skipping others. */
        fun next(t: String): JsonObject {
            while (true) {
                val f = frames.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $t frame")
                if (f.s("t") == t) return f
            }
        }
    }

    @Test
    fun startSetsTheSettingToItsAddress() {
        assertEquals(stub.baseUrl, System.getProperty(ControlPlaneStub.SETTING))
        assertTrue(stub.baseUrl.startsWith("http://127.0.0.1:"))
    }

    @Test
    fun registerThenMeAnswersUnpaid() {
        val d = Device()
        assertEquals(401, d.call("POST", "/v1/me").status)
        assertEquals("device_unknown", d.call("POST", "/v1/me").json.s("error"))
        assertEquals(201, d.register().status)
        assertEquals(409, d.register().status)

        val me = d.call("POST", "/v1/me")
        assertEquals(200, me.status)
        val o = me.json
        assertEquals("free", o.s("tier"))
        assertEquals("false", o.s("entitled"))
        assertEquals(0L, o["paid_until"]!!.jsonPrimitive.long)
        assertEquals(StubKeys.deviceHash(StubKeys.unhex(d.publicHex)), o.s("device_pk_hash"))
        assertEquals("false", o["account"]!!.jsonObject.s("linked"))
        assertEquals("day", o["quota"]!!.jsonArray[0].jsonObject.s("window"))
        assertTrue(o["notices"] is JsonArray)
    }

    @Test
    fun badSignaturesAreRefused() {
        val d = Device()
        d.register()
        val signed = StubKeys.signedHeaders(d.seed, "POST", "/v1/me", ByteArray(0), System.currentTimeMillis() / 1000, true).toMap()
        // Signed for an empty body, sent with another.
        val forged = http("POST", "/v1/me", "{}", signed)
        assertEquals(401, forged.status)
        assertEquals("unauthorized", forged.json.s("error"))
        assertEquals(401, http("POST", "/v1/me", null, emptyMap()).status)
    }

    @Test
    fun accountCreateLinkAndMe() {
        val d = Device().also { it.register() }
        val created = d.call("POST", "/v1/account/create", "{}")
        assertEquals(201, created.status)
        val number = created.json.s("account_number")
        assertTrue(number.matches(Regex("[0-9]{32}")))

        val preview = d.call("POST", "/v1/account/link", """{"account_number":"$number","preview":true}""").json
        assertEquals("true", preview.s("preview"))
        assertEquals("link", preview.s("outcome"))
        assertEquals(number.takeLast(4), preview.s("account_id_last4"))

        val commit = d.call("POST", "/v1/account/link", """{"account_number":"$number"}""")
        assertEquals(200, commit.status)
        assertEquals("true", commit.json.s("linked"))

        val me = d.call("POST", "/v1/me").json
        val account = me["account"]!!.jsonObject
        assertEquals("true", account.s("linked"))
        assertEquals(number.takeLast(4), account.s("account_id_last4"))
        assertEquals("1", account.s("seats_used"))
        assertEquals("free", me.s("tier"))
        assertEquals("false", me.s("entitled"))
        assertNotNull(me["mesh"])

        // A second device joins by a pairing code the first one shows.
        val tv = Device().also { it.register() }
        val code = tv.call("POST", "/v1/device/pair", "").also { assertEquals(201, it.status) }.json.s("code")
        assertEquals("pair", d.call("POST", "/v1/device/pair/claim", """{"code":"$code","preview":true}""").json.s("outcome"))
        assertEquals("true", d.call("POST", "/v1/device/pair/claim", """{"code":"$code"}""").json.s("paired"))
        assertEquals("true", tv.call("POST", "/v1/me").json["account"]!!.jsonObject.s("linked"))
        val list = d.call("POST", "/v1/account/devices", """{"limit":1}""").json
        assertEquals(2, list.s("total").toInt())
        assertEquals(1, list["devices"]!!.jsonArray.size)
        assertEquals("1", list.s("next_cursor"))

        assertEquals(404, d.call("POST", "/v1/account/link", """{"account_number":"${"1".repeat(32)}"}""").status)
    }

    @Test
    fun signedDocumentsVerifyAndAnswer304WhenHeld() {
        val catalog = http("GET", "/v3/catalog.json", null, emptyMap())
        assertEquals(200, catalog.status)
        val sig = catalog.header(StubKeys.HEADER_DOCUMENT_SIGNATURE)!!
        assertTrue(StubKeys.verifyDocument(catalog.text.toByteArray(), sig))
        val rows = catalog.json["locations"]!!.jsonArray.map { it.jsonObject }
        assertTrue(rows.size >= 4)
        assertTrue(rows.map { it.s("country") }.distinct().size >= 3)
        assertEquals(setOf("free", "pro", "premium"), rows.map { it.s("min_tier") }.toSet())
        val generatedAt = catalog.json.s("generated_at")
        assertEquals(304, http("GET", "/v3/catalog.json", null, mapOf("If-None-Match" to generatedAt)).status)

        val epochs = http("GET", "/v1/tokens/epochs", null, emptyMap())
        assertTrue(StubKeys.verifyDocument(epochs.text.toByteArray(), epochs.header(StubKeys.HEADER_DOCUMENT_SIGNATURE)!!))
        val ids = epochs.json["epochs"]!!.jsonArray.map { it.jsonObject.s("id") }
        assertEquals(StubKeys.epochs.map { it.id }, ids)
    }

    @Test
    fun tokensIssueSignsBlindedTicketsOfTheDevicesTierAndConnectTakesThem() {
        val d = Device().also { it.register() }
        val free = StubKeys.epochs.first { it.tier == "free" }
        val skPub = StubKeys.randomBytes(32)
        val nonce = StubKeys.randomBytes(16)
        val key = StubKeys.rsaPublic(free.spki)
        val k = (key.modulus.bitLength() + 7) / 8
        val m = StubKeys.encodedMessage(StubKeys.ticketMessage(free.id, skPub, nonce), k)
        val r = BigInteger(1, StubKeys.randomBytes(k)).mod(key.modulus)
        val blinded = StubKeys.fixed(m.multiply(r.modPow(key.publicExponent, key.modulus)).mod(key.modulus), k)
        val nonceHash = StubKeys.hex(StubKeys.sha256(nonce))
        fun issue(epoch: String) = d.call(
            "POST", "/v1/tokens/issue",
            """{"epoch_id":"$epoch","blinded":["${StubKeys.hex(blinded)}"],"nonce_hash":["$nonceHash"]}""",
        )

        assertEquals("tier_mismatch", issue(StubKeys.epochs.first { it.tier == "pro" }.id).json.s("error"))
        val issued = issue(free.id)
        assertEquals(200, issued.status)
        val blindSig = BigInteger(1, StubKeys.unhex(issued.json["sigs"]!!.jsonArray[0].jsonPrimitive.content))
        val ticket = StubKeys.fixed(blindSig.multiply(r.modInverse(key.modulus)).mod(key.modulus), k)
        assertTrue(StubKeys.verifyTicket(ticket, free.id, skPub, nonce, free.spki))
        assertEquals(23, issued.json.s("remaining_today").toInt())

        val auth = "Ticket " + Base64.getUrlEncoder().withoutPadding().encodeToString(free.id.toByteArray() + nonce + ticket)
        val tag = issued.json["tags"]!!.jsonArray[0].jsonPrimitive.content
        val body = { loc: String -> """{"location":"$loc","session_pubkey":"${Base64.getEncoder().encodeToString(skPub)}","tag":"$tag","hops":1}""" }
        assertEquals("ticket_invalid", http("POST", "/v1/connect", body("de-fra").replace(tag, "00".repeat(16)), mapOf("Authorization" to auth)).json.s("error"))
        val premium = http("POST", "/v1/connect", body("jp-tyo"), mapOf("Authorization" to auth))
        assertEquals(403, premium.status)
        assertEquals("tier_required", premium.json.s("error"))
        val session = http("POST", "/v1/connect", body("de-fra"), mapOf("Authorization" to auth))
        assertEquals(200, session.status)
        assertEquals("exit", session.json["hops"]!!.jsonArray[0].jsonObject.s("role"))
        assertEquals("ticket_in_use", http("POST", "/v1/connect", body("nl-ams"), mapOf("Authorization" to auth)).json.s("error"))
        val other = http("POST", "/v1/connect", body("de-fra").replace(Base64.getEncoder().encodeToString(skPub), Base64.getEncoder().encodeToString(StubKeys.randomBytes(32))), mapOf("Authorization" to auth))
        assertEquals("ticket_invalid", other.json.s("error"))

        val sid = session.json.s("session")
        val secret = session.json.s("session_secret")
        assertEquals(202, http("POST", "/v1/session/obs", "{}", mapOf("Fvpn-Session" to sid, "Authorization" to "Bearer $secret")).status)
        assertEquals(401, http("POST", "/v1/session/obs", "{}", mapOf("Fvpn-Session" to sid, "Authorization" to "Bearer x")).status)

        // The session channel tells the session once its reports near its budget.
        assertEquals(401, http("GET", "/v1/push?sid=$sid", null, mapOf("Authorization" to "Bearer x")).status)
        val push = Sync("/v1/push?sid=$sid", mapOf("Authorization" to "Bearer $secret"))
        val budget = session.json.s("budget_bytes").toLong()
        http("POST", "/v1/session/obs", """{"bytes":${budget - 1000}}""", mapOf("Fvpn-Session" to sid, "Authorization" to "Bearer $secret"))
        assertTrue(push.next("budget_low").s("remaining").toLong() in 0..1000)
    }

    @Test
    fun checkoutNeverSettlesAndStoreBuysAreNotTaken() {
        val d = Device().also { it.register() }
        assertEquals("account_unknown", d.call("POST", "/v1/billing/checkout/handoff", """{"locale":"en"}""").json.s("error"))
        val number = d.call("POST", "/v1/account/create", "{}").json.s("account_number")
        d.call("POST", "/v1/account/link", """{"account_number":"$number"}""")
        val handoff = d.call("POST", "/v1/billing/checkout/handoff", """{"locale":"en"}""").json
        val ref = handoff.s("ref")
        assertEquals("pending", d.call("GET", "/v1/checkout/status?ref=$ref", withDevice = false).json.s("status"))
        assertEquals("tier_required", d.call("POST", "/v1/billing/checkout/handoff", """{"locale":"en","addon":"dedicated"}""").json.s("error"))
        val products = d.call("GET", "/v1/billing/google/products").json
        assertTrue(products["products"]!!.jsonArray.isNotEmpty())
        val buy = d.call("POST", "/v1/billing/google/transactions", """{"purchase_token":"t1","product_id":"pro_monthly"}""")
        assertEquals(403, buy.status)
        val me = d.call("POST", "/v1/me").json
        assertEquals("free", me.s("tier"))
        assertFalse(me.s("entitled").toBoolean())
    }

    @Test
    fun meshSyncTakesMembersOfOneAccountAndInvites() {
        val a = Device().also { it.register() }
        val b = Device().also { it.register() }
        val number = a.call("POST", "/v1/account/create", "{}").json.s("account_number")
        listOf(a, b).forEach { it.call("POST", "/v1/account/link", """{"account_number":"$number"}""") }
        val meshId = a.call("POST", "/v1/me").json["mesh"]!!.jsonObject.s("mesh_id")
        val b64 = { n: Int -> Base64.getEncoder().encodeToString(StubKeys.randomBytes(n)) }
        val credential = { d: Device ->
            d.call("POST", "/v1/tokens/issue", issueBody(""","mesh":{"mesh_pk":"${b64(32)}","note_pk":"${b64(32)}"}""")).json.s("mesh_credential")
        }

        val sa = Sync("/v1/socket?mesh=$meshId")
        sa.send("""{"t":"hello","credential":"${credential(a)}","name":"Phone"}""")
        val welcomeA = sa.next("welcome")["you"]!!.jsonObject
        assertEquals("admitted", welcomeA.s("state"))
        val sb = Sync("/v1/socket?mesh=$meshId")
        sb.send("""{"t":"hello","credential":"${credential(b)}","name":"Tablet","kind":"tablet"}""")
        val welcomeB = sb.next("welcome")["you"]!!.jsonObject
        assertEquals("pending", welcomeB.s("state"))
        val idB = welcomeB.s("member_id")
        var pending = sa.next("state")["pending"]!!.jsonArray
        while (pending.isEmpty()) pending = sa.next("state")["pending"]!!.jsonArray
        assertEquals(idB, pending.single().jsonObject.s("member_id"))

        sa.send("""{"t":"approve","member":"$idB"}""")
        var members = sb.next("state")["members"]!!.jsonArray
        while (members.size < 2) members = sb.next("state")["members"]!!.jsonArray
        assertEquals(setOf(welcomeA.s("member_id"), idB), members.map { it.jsonObject.s("member_id") }.toSet())

        sa.send("""{"t":"invite_create","re":7,"exit_member":"${welcomeA.s("member_id")}","label":"for the tablet"}""")
        val invite = sa.next("invite")
        assertEquals("7", invite.s("re"))
        sb.send("""{"t":"invite_accept","re":8,"code":"${invite.s("code")}"}""")
        assertEquals("8", sb.next("ok").s("re"))
        var grantsIn = sb.next("state")["grants_in"]!!.jsonArray
        while (grantsIn.isEmpty()) grantsIn = sb.next("state")["grants_in"]!!.jsonArray
        assertEquals(welcomeA.s("member_id"), grantsIn[0].jsonObject.s("exit_member"))
        sb.send("""{"t":"invite_accept","re":9,"code":"NOPE1234"}""")
        assertEquals("invite_invalid", sb.next("error").s("code"))

        // A credential for another mesh is refused.
        val other = Sync("/v1/socket?mesh=${"00".repeat(16)}")
        other.send("""{"t":"hello","credential":"${credential(a)}"}""")
        assertEquals("unauthorized", other.next("error").s("code"))
    }

    @Test
    fun supportTicketAndAskTurn() {
        val d = Device().also { it.register() }
        val t1 = d.call("POST", "/v1/support/ticket", """{"idem":"abc"}""")
        assertEquals(201, t1.status)
        assertEquals(t1.json.s("code"), d.call("POST", "/v1/support/ticket", """{"idem":"abc"}""").json.s("code"))
        val upload = http("POST", "/v1/support/report", "report", mapOf("X-FV-Report" to t1.json.s("upload_tag")))
        assertEquals(201, upload.status)

        val turn = d.call("POST", AskRoutes.TURN_PATH, """{"message":{"text":"my connection is slow"}}""").json
        val md = turn["blocks"]!!.jsonArray[0].jsonObject.s("md")
        assertTrue(md.contains("Locations"))
        val again = d.call("POST", AskRoutes.TURN_PATH, """{"ctx":"${turn.s("ctx")}","message":{"text":"thanks"}}""").json
        assertEquals(turn.s("ctx"), again.s("ctx"))
        assertEquals(AskRoutes.TURNS_PER_CONVERSATION - 2, (again["limits"]!!.jsonObject["conversation_turns_left"] as JsonPrimitive).content.toInt())
    }
}
