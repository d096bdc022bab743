package com.seldafen.tunnel

import android.app.Application
import android.os.Looper
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.Tier
import com.seldafen.jni.DoorInput
import com.seldafen.jni.FvpnBlinding
import com.seldafen.jni.FvpnDoor
import com.seldafen.jni.FvpnIdentity
import com.seldafen.jni.FvpnMesh
import com.seldafen.jni.FvpnTunnel
import com.seldafen.jni.ticketVerify
import com.seldafen.stubs.KeystoreStandIn
import com.seldafen.stubs.StubKeys
import com.seldafen.stubs.jni.ShadowFvpn
import com.seldafen.stubs.jni.ShadowVpnServiceBuilder
import com.seldafen.stubs.server.ControlPlaneStub
import com.seldafen.tunnel.door.ConnectCalls
import com.seldafen.tunnel.door.PlanRequest
import com.seldafen.tunnel.door.Registry
import com.seldafen.tunnel.door.ResolverReply
import com.seldafen.tunnel.service.establish
import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.state.AllowancePressure
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.identity.DeviceApi
import com.seldafen.tunnel.mesh.MeshReply
import com.seldafen.tunnel.net.NetPath
import com.seldafen.tunnel.net.NetRequest
import com.seldafen.tunnel.net.NetStreamListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import com.seldafen.tunnel.mesh.MeshWire
import com.seldafen.tunnel.identity.TunnelCatalog
import com.seldafen.tunnel.identity.VerifiedCatalog
import com.seldafen.tunnel.service.DatapathFacts
import com.seldafen.tunnel.service.FvpnVpnService
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.session.SessionEffect
import com.seldafen.tunnel.session.SessionMessage
import com.seldafen.tunnel.session.SessionWire
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import timber.log.Timber

/**
 * The native library's stand-in (stubs/test, com.seldafen.stubs.jni) reached through the program's
 * own classes.
 */
@RunWith(RobolectricTestRunner::class)
class NativeStandInTest {

    companion object {
        /** Robolectric has no Android Keystore; the tunnel's sealers need one from the app's start. */
        @BeforeClass @JvmStatic
        fun keystore() = KeystoreStandIn.install()
    }

    @Before
    fun setUp() {
        ShadowLog.stream = System.out
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
    }

    @Test
    fun machineKeySignsRequestsTheServerChecks() {
        val seed = FvpnIdentity.generateMachineSeed()
        val pub = FvpnIdentity.machinePublicKey(seed)
        assertEquals(64, FvpnIdentity.deviceHash(pub).length)
        val body = """{"mk_pub":"x"}""".toByteArray()
        val headers = FvpnIdentity.signedHeaders(seed, "POST", "/v1/device/register", body, 1_700_000_000L, true)
        assertEquals(StubKeys.hex(pub), StubKeys.verifySigned("POST", "/v1/device/register", body) { headers[it] })
        assertEquals(FvpnIdentity.deviceHash(pub), headers[StubKeys.HEADER_DEVICE])
        assertNull(StubKeys.verifySigned("POST", "/v1/device/register", "{}".toByteArray()) { headers[it] })
        // The same seed gives the same key; another seed another.
        assertTrue(pub.contentEquals(FvpnIdentity.machinePublicKey(seed)))
        assertFalse(pub.contentEquals(FvpnIdentity.machinePublicKey(FvpnIdentity.generateMachineSeed())))
    }

    @Test
    fun blindTicketsVerifyForTheirSessionKeyOnly() {
        val epoch = StubKeys.epochs.first()
        val session = FvpnIdentity.sessionKeyPair()
        val nonce = StubKeys.randomBytes(16)
        val ticket = FvpnBlinding.begin(epoch.id, session.public, nonce, epoch.spki).use { blinding ->
            assertTrue(blinding.nonceHash.contentEquals(StubKeys.sha256(nonce)))
            blinding.finalizeTicket(StubKeys.blindSign(epoch.id, blinding.blinded)!!, epoch.spki)
        }
        assertTrue(ticketVerify(ticket, epoch.id, session.public, nonce, epoch.spki))
        assertTrue(StubKeys.verifyTicket(ticket, epoch.id, session.public, nonce, epoch.spki))
        assertFalse(ticketVerify(ticket, epoch.id, FvpnIdentity.sessionKeyPair().public, nonce, epoch.spki))
    }

    @Test
    fun signedCatalogIsVerifiedAndReadIntoRows() {
        val now = System.currentTimeMillis() / 1000
        val doc = catalogDoc(now).toByteArray()
        val sig = StubKeys.signDocument(doc).toByteArray()
        assertTrue(FvpnIdentity.catalogVerify(doc, sig))
        assertFalse(FvpnIdentity.catalogVerify(doc + ' '.code.toByte(), sig))
        assertEquals(now, FvpnIdentity.catalogGeneratedAt(doc, sig, 0, -1L, now))
        assertTrue(FvpnIdentity.catalogGeneratedAt(doc, sig, 0, now + 1, now) < 0)

        val catalog = TunnelCatalog.parse(VerifiedCatalog(doc, sig))!!
        assertEquals(listOf("de-fra", "us-nyc"), catalog.locations.map { it.id })
        assertEquals(Tier.PRO, catalog.locations[1].minTier)
        assertNull(TunnelCatalog.parse(VerifiedCatalog(doc, StubKeys.signDocument("{}".toByteArray()).toByteArray())))

        val epochs = buildJsonObject {
            put("generated_at", now)
            putJsonArray("epochs") {
                StubKeys.epochs.forEach { e ->
                    addJsonObject {
                        put("id", e.id); put("tier", e.tier); put("spki", java.util.Base64.getEncoder().encodeToString(e.spki))
                        put("started_at", e.startedAt); put("expires_at", e.expiresAt)
                    }
                }
            }
        }.toString().toByteArray()
        val picked = Registry.mintEpoch(epochs, StubKeys.signDocument(epochs).toByteArray(), Tier.PRO, now)!!.epoch!!
        assertEquals(StubKeys.epochs[1].id, picked.id)
        assertTrue(picked.spki.contentEquals(StubKeys.epochs[1].spki))
    }

    @Test
    fun decisionCallsAnswerFromTheirInput() {
        assertEquals(2, Registry.hopsRequested(HopSetting.ALWAYS, 3))
        assertEquals(1, Registry.hopsRequested(HopSetting.ALWAYS, 1))
        assertEquals(HopSetting.SINGLE, Registry.hopDegrade(HopSetting.AUTOMATIC, ReasonCode.CP_NO_CANDIDATE))
        val plan = ConnectCalls.plan(PlanRequest(
            setting = HopSetting.ALWAYS, viaTransit = false, market = null, cc = "DE", maxHops = 2, dropped = false,
            udpPoliced = false, policed = false, carrierOk = false, rotationOn = false, extraCaps = emptyList(), dedicated = false,
        ))!!
        assertEquals(2, plan.hops)
        assertTrue(plan.always)
        val family = Registry.familyPlan("10.64.0.2/32", null)!!
        assertTrue(family.v4.carried)
        assertFalse(family.v6.carried)
        assertNull(FvpnDoor.call("app.no_such_call", "{}"))
    }

    @Test
    fun meshSendsItsInputsToTheSyncServerAndShowsItsState() {
        val mesh = FvpnMesh.create("""{"note_pk":"bm90ZQ==","credential":"Y3JlZA=="}""", System.currentTimeMillis())
        fun actions() = generateSequence { mesh.poll() }.map { Json.parseToJsonElement(it).jsonObject }.toList()
        fun of(list: List<JsonObject>, k: String) = list.filter { it["k"]?.jsonPrimitive?.content == k }
        fun sent(list: List<JsonObject>) = of(list, "socket_send").map { it["frame"]!!.jsonObject["t"]!!.jsonPrimitive.content }
        val first = actions()
        assertNotNull(MeshWire.settings(first.first().toString())!!.addr4)
        assertEquals(1, of(first, "sync_dial").size)

        // A change waits for the server's welcome; the hello goes first.
        assertTrue(mesh.handle("""{"k":"invite_create","re":7,"exit_member":"m1","scope":"exit"}""", 0))
        assertTrue(mesh.handle("""{"k":"socket_opened"}""", 0))
        assertEquals(listOf("hello"), sent(actions()))
        assertTrue(mesh.handle("""{"k":"socket_frame","frame":{"t":"welcome","you":{"member_id":"m1","state":"admitted"}}}""", 0))
        assertEquals(listOf("invite_create"), sent(actions()))

        // The server's state is shown; its refusal answers the request as the app's reason code.
        assertTrue(mesh.handle("""{"k":"socket_frame","frame":{"t":"state","members":[{"member_id":"m1","is_self":true}]}}""", 0))
        assertEquals("m1", MeshWire.snapshot(of(actions(), "ui").last()["snapshot"].toString())!!.self!!.memberId)
        assertTrue(mesh.handle("""{"k":"socket_frame","frame":{"t":"error","re":8,"code":"invite_invalid"}}""", 0))
        assertEquals("cp.invite_invalid", (MeshReply.parse(of(actions(), "answer").single()["frame"]!!.jsonObject) as MeshReply.Error).code)
        assertFalse(mesh.handle("""{"k":"invite_accept","re":9,"redeem":{}}""", 0))
        mesh.close()
    }

    @Test
    fun appDecisionCallsAnswerFromTheirInput() {
        val now = System.currentTimeMillis() / 1000
        assertEquals(ReasonCode.CP_TICKET_EXPIRED, AppRegistry.refusal("""{"error":"ticket_expired"}""").code)
        assertTrue(AppRegistry.accountNumber("1234 5678 9012 3456 7890 1234 5678 9012").valid)
        assertFalse(AppRegistry.accountNumber("1234").valid)
        assertEquals(Tier.PREMIUM, AppRegistry.tierEffective(Tier.PREMIUM, now - 86400, now))
        assertEquals(Tier.FREE, AppRegistry.tierEffective(Tier.PREMIUM, now - 40 * 86400, now))
        assertEquals(AllowancePressure.NEARLY_OUT, AppRegistry.allowancePressure(0.05))
    }

    @Test
    fun sessionMachineConnectsAndStops() {
        val door = FvpnDoor.create(DoorInput.config("{}", null, """{"platform":"android"}"""))
        fun feed(verb: String) = assertTrue(door.handle(DoorInput.section("session", verb)))
        fun drain(): List<SessionMessage> = generateSequence { door.poll() }.map { SessionWire.parse(it)!! }.toList()
        val now = System.currentTimeMillis() / 1000
        val doc = catalogDoc(now)
        feed(buildJsonObject { put("k", "catalog"); put("doc", doc) }.toString())
        feed("""{"k":"me","tier":"free","carrier_ok":false}""")
        feed("""{"k":"start","intent":"user","choice":"smart","settings":{"kill_switch":false,"hops":"automatic"}}""")
        val connect = drain().filterIsInstance<SessionMessage.Fx>().map { it.effect }.single() as SessionEffect.Connect
        assertEquals("de-fra", connect.ask.location)
        feed("""{"k":"answer","id":${connect.id},"answer":{"connected":{"expires_at":0,"install":"fresh"}}}""")
        val apply = drain().filterIsInstance<SessionMessage.Fx>().single().effect as SessionEffect.ApplyTun
        feed("""{"k":"answer","id":${apply.id},"answer":"done"}""")
        val start = drain().filterIsInstance<SessionMessage.Fx>().single().effect as SessionEffect.StartDevice
        feed("""{"k":"answer","id":${start.id},"answer":"done"}""")
        val snap = drain().filterIsInstance<SessionMessage.SnapMsg>().last()
        assertEquals(ConnectionState.Connected, snap.snap.state)
        assertEquals("de-fra", snap.snap.installed)
        feed("""{"k":"stop","by":"user"}""")
        val teardown = drain().filterIsInstance<SessionMessage.Fx>().single().effect as SessionEffect.Teardown
        feed("""{"k":"answer","id":${teardown.id},"answer":"done"}""")
        val idle = drain().filterIsInstance<SessionMessage.SnapMsg>().last().snap
        assertTrue(idle.idle)
        door.close()
    }

    @Test
    fun tunDeviceIsEstablishedFromAConnectAnswer() {
        ShadowVpnService.setPrepareResult(null)
        val service = Robolectric.buildService(FvpnVpnService::class.java).create().get()
        val response = ConnectCalls.decodeResponse(
            """{"session":"s1","session_secret":"00","expires_at":0,"overlay":{"v4":"10.64.1.2","v6":"fd64::1:2"},
               "dns":["10.64.0.1"],"push":{"ws":"wss://channel.service-host.example/v1/push"},
               "hops":[{"role":"exit","endpoint":"192.0.2.9:51820","pubkey":"k","allowed_ips":["0.0.0.0/0","::/0"],
               "transport":"udp","psk_mode":"none","keepalive":25}],"bind":"session","install":"fresh"}""",
        )!!
        val plan = Registry.familyPlan("10.64.1.2", "fd64::1:2")!!
        val fd = service.establish(response, com.seldafen.core.wire.TunnelSettings(), plan, ResolverReply(listOf("10.64.0.1"), false))
        assertTrue(fd >= 0)
        val config = ShadowVpnServiceBuilder.established!!
        assertEquals(listOf("10.64.1.2/32", "fd64:0:0:0:0:0:1:2/128"), config.addresses)
        assertTrue(config.routes.containsAll(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0")))
        assertEquals(listOf("10.64.0.1"), config.dns)

        // The tunnel runs on the descriptor and answers its UAPI dump; stopping it closes the interface.
        val tunnel = FvpnTunnel.start(fd, "private_key=aa\nreplace_peers=true\npublic_key=bb\nendpoint=192.0.2.9:51820\nallowed_ip=0.0.0.0/0\n")
        tunnel.uapiSet("mtu=1280\n")
        val dump = tunnel.uapiGet()
        assertTrue(dump, dump.contains("endpoint=192.0.2.9:51820") && dump.contains("mtu=1280") && dump.endsWith("errno=0\n\n"))
        val facts = DatapathFacts.parse(dump, System.currentTimeMillis() / 1000)
        assertFalse(facts.handshake.everCompleted)
        assertEquals(1280, facts.tunMtu)
        assertTrue(ShadowVpnServiceBuilder.isOpen(fd))
        tunnel.close()
        assertFalse(ShadowVpnServiceBuilder.isOpen(fd))
    }

    @Test
    fun streamsCarryFramesBothWays() {
        ControlPlaneStub.shared()
        val app = RuntimeEnvironment.getApplication()
        val driver = NetPath.create(app, { null }, null, java.io.File(app.cacheDir, "fvpnx-stream"))
        val answers = LinkedBlockingQueue<Int>()
        val frames = LinkedBlockingQueue<String>()
        val ended = CountDownLatch(1)
        val stream = driver.startStream(
            NetRequest("GET", "sync.mesh.example", "/v1/socket?mesh=" + "ab".repeat(16), emptyList(), ByteArray(0)),
            null,
            object : NetStreamListener {
                override fun onAnswer(status: Int) { answers += status }
                override fun onFrame(bytes: ByteArray) { frames += bytes.decodeToString() }
                override fun onEnded(opened: Boolean) = ended.countDown()
            },
        )!!
        assertEquals(101, answers.poll(10, TimeUnit.SECONDS))
        // A hello without a credential the server issued is refused, and the server ends the stream.
        stream.send("""{"t":"hello","credential":"AAAA"}""".toByteArray())
        assertTrue(frames.poll(10, TimeUnit.SECONDS)!!.contains("unauthorized"))
        assertTrue(ended.await(10, TimeUnit.SECONDS))
        driver.close()
    }

    /**
     * TunnelRuntime.connect -> the service -> the session door -> the control-plane stand-in and
     * back, to a connected snapshot; then disconnect.
     */
    @Test
    fun connectReachesConnectedAndDisconnectEndsIt() {
        ControlPlaneStub.shared()
        val app = RuntimeEnvironment.getApplication() as Application
        // The app reads /me at its start, which registers this device (the service does not).
        val me = runBlocking { DeviceApi.call(app, "POST", "/v1/me") }
        assertTrue(me.toString(), me is DeviceApi.Outcome.Sent && me.status == 200)
        // The user has granted VPN consent.
        ShadowVpnService.setPrepareResult(null)
        TunnelRuntime.connect(app, "smart")
        val service = Robolectric.buildService(FvpnVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        await { TunnelRuntime.status.value == TunnelHostStatus.CONNECTED }
        assertEquals(ConnectionState.Connected, TunnelRuntime.health.value.state)
        assertNotNull(TunnelRuntime.sessionFacts.value)
        // The interface was built from the server's answer and the tunnel runs on it.
        assertTrue(ShadowVpnServiceBuilder.established!!.routes.contains("0.0.0.0/0"))
        assertEquals(1, ShadowFvpn.tunnels.size)

        TunnelRuntime.disconnect(app)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        await { TunnelRuntime.health.value.state == ConnectionState.Idle && TunnelRuntime.status.value == TunnelHostStatus.DISCONNECTED }
        await { ShadowFvpn.tunnels.isEmpty() }
    }

    private fun await(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < until) {
                "timed out: status=${TunnelRuntime.status.value} state=${TunnelRuntime.health.value.state} failure=${TunnelRuntime.lastFailure.value}"
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun catalogDoc(now: Long): String = buildJsonObject {
        put("generated_at", now)
        put("expires_at", now + 3600)
        put("locations", buildJsonArray {
            for ((id, tier) in listOf("de-fra" to "free", "us-nyc" to "pro")) {
                addJsonObject {
                    put("id", id); put("city", id.substringAfter('-')); put("city_code", id.substringAfter('-'))
                    put("country", id.substringBefore('-').uppercase()); put("country_name", id.substringBefore('-'))
                    put("continent", "eu"); put("continent_name", "Europe"); put("min_tier", tier); put("status", "live")
                    put("max_hops", 2); put("load", 0.2); putJsonArray("tags") {}
                }
            }
        })
    }.toString()
}
