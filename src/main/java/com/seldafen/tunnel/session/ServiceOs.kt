package com.seldafen.tunnel.session

import com.seldafen.core.wire.PortRotationSetting
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.RouteLine
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.Voucher
import com.seldafen.jni.FvpnTunnel
import com.seldafen.tunnel.door.Answered
import com.seldafen.tunnel.door.ConnectCalls
import com.seldafen.tunnel.door.PlanRequest
import com.seldafen.tunnel.door.bodyRequestOf
import com.seldafen.tunnel.identity.VoucherRefillWorker
import com.seldafen.tunnel.identity.VoucherStore
import com.seldafen.tunnel.net.NetDriver
import com.seldafen.tunnel.net.PathWatcher
import com.seldafen.tunnel.qlink.QLinkHop
import com.seldafen.tunnel.service.ConnectOutcome
import com.seldafen.tunnel.service.ConnectReply
import com.seldafen.tunnel.service.FvpnVpnService
import com.seldafen.tunnel.service.IMPROVE_BOOK_KEY
import com.seldafen.tunnel.service.LivenessProber
import com.seldafen.tunnel.service.MeshOnlyTunnel
import com.seldafen.tunnel.service.ProviderFailure
import com.seldafen.tunnel.service.PushEvent
import com.seldafen.tunnel.service.RoamDocument
import com.seldafen.tunnel.service.SessionFacts
import com.seldafen.tunnel.service.TunnelPlan
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.applyBlocking
import com.seldafen.tunnel.service.closeDescriptor
import com.seldafen.tunnel.service.currentMemory
import com.seldafen.tunnel.service.dialPush
import com.seldafen.tunnel.service.establish
import com.seldafen.tunnel.service.establishMeshOnly
import com.seldafen.tunnel.service.followUnderlay
import com.seldafen.tunnel.service.memoryKey
import com.seldafen.tunnel.service.mintForConnect
import com.seldafen.tunnel.service.qlinkNetworkInput
import com.seldafen.tunnel.service.resolversOrRefuse
import com.seldafen.tunnel.service.startMeshOnly
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.JsonObject

/**
 * The service's [SessionOs]: what the session machine's effects do on the VPN service. It posts
 * the /connect asks, builds, swaps and stops the tunnel device with its attachments (the QLink
 * section, the mesh, the push channel, the liveness probe and the underlay watcher), and keeps
 * what the machine asks to persist.
 *
 * [sectionProvider] and [routeLimitProvider] read the runtime's tunnel section and installed slot;
 * the other callbacks lead back into the session's inputs.
 */
internal class ServiceOs(
    private val service: FvpnVpnService,
    private val files: SessionFiles,
    private val sectionProvider: () -> TunnelSection?,
    private val routeLimitProvider: () -> Slot?,
    private val page: (Int, Voucher, PushEvent) -> Unit,
    private val pathChanged: (String) -> Unit,
    private val underlay: (Boolean) -> Unit,
    private val entitlementChanged: () -> Unit,
    private val proofWritten: () -> Unit,
) : SessionOs {

    /** A control-plane failure waiting for the next tick. */
    private val cpFailed = AtomicBoolean(false)

    private val chain = SessionReplan(service, routeLimitProvider, sectionProvider)

    /** The interface the underlay last moved to; the roam document names it. */
    @Volatile
    var lastRoamInterface: String? = null

    /** Whether the running tunnel's roads are chosen by the QLink section. */
    @Volatile
    var qlinkRunning: Boolean = false
        private set

    override val destroyed: Boolean get() = service.destroyed

    override val vouchers: VoucherStore get() = service.vouchers

    /** The installed slot, if any. */
    fun installedSlot(): Slot? = routeLimitProvider()

    fun markCpFailed() {
        cpFailed.set(true)
    }

    override fun takeCpFailed(): Boolean = cpFailed.getAndSet(false)

    /** A replan the section decided on, run over the installed slot. */
    suspend fun replanChain(reason: String, capsAdd: List<String>, exitPubkey: String) {
        chain.run(reason, capsAdd, exitPubkey)
    }

    /** An event from the push channel of [attempt], dialled with [voucher]. */
    fun onPushEvent(attempt: Int, voucher: Voucher, event: PushEvent) {
        page(attempt, voucher, event)
    }

    // --- connect --------------------------------------------------------------

    override fun installedVoucher(): Voucher? = installedSlot()?.voucher

    override suspend fun tier(): Tier = service.store.entitlement()?.mintTier ?: Tier.FREE

    override suspend fun mint(tier: Tier): Voucher = service.mintForConnect(tier)

    /** Mints at the premium tier so the IP add-on's ask rides along; [wantNew] asks for a fresh address. */
    override suspend fun mintIp(wantNew: Boolean) {
        val ipMint = service.identity.ipMint
        ipMint.wantNew = wantNew
        try {
            service.mintForConnect(Tier.PREMIUM)
        } finally {
            ipMint.wantNew = false
        }
    }

    override fun nowSeconds(): Long = service.nowSeconds()

    /** The session's network watcher is up before the ask goes out, so its key is current. */
    override suspend fun beforeConnect(ask: ConnectAsk) {
        watchUnderlay()
    }

    /** Starts the session's underlay watcher unless one runs. */
    private fun watchUnderlay() {
        if (service.roamer != null) return
        service.roamer = PathWatcher(
            service,
            { network -> service.followUnderlay(network) },
            { name -> pathChanged(name) },
            underlay,
        ).also { it.start() }
    }

    override suspend fun post(voucher: Voucher, ask: ConnectAsk): Posted =
        connect(voucher, ask, null) { body, net ->
            service.connectClient().connect(voucher, ask.location, body, net)
        }

    override suspend fun postDedicated(claim: DedicatedClaim, ask: ConnectAsk): Posted =
        connect(claim.voucher, ask, claim.ip) { body, net ->
            service.connectClient().connectDedicated(claim.authorization, body, net)
        }

    /**
     * A refused /connect: the better location it named is published, a voucher the server no
     * longer takes is dropped, and a tier refusal has the machine read the entitlement again.
     */
    override suspend fun refused(voucher: Voucher, failure: ProviderFailure.ConnectRefused, ask: ConnectAsk) {
        TunnelRuntime.publishBetter(ask.location, failure.better)
        when (failure.code) {
            ReasonCode.CP_TICKET_INVALID, ReasonCode.CP_TICKET_EXPIRED, ReasonCode.CP_EPOCH_UNKNOWN ->
                runCatching { service.vouchers.discard(voucher) }
            ReasonCode.CP_TIER_REQUIRED, ReasonCode.CP_TIER_MISMATCH -> entitlementChanged()
            else -> Unit
        }
    }

    /**
     * Plans the dial, builds the body, sends it with [send] and reads the answer through the
     * door. Every missing piece fails the connect.
     */
    private suspend fun connect(
        voucher: Voucher,
        ask: ConnectAsk,
        ip: JsonObject?,
        send: suspend (String, NetDriver?) -> ConnectReply,
    ): Posted {
        val settings = service.store.settings()
        val row = service.store.entitlement()
        val market = service.identity.marketAsk()
        val networkType = PathWatcher.currentNetworkKeyNow(service)
        val memory = service.memoryBook.get(networkType)
        val caps = QLinkHop.forwarderRetry(
            QLinkHop.capDecision(null, memory, service.nowSeconds()),
            ask.fwdOnce,
        )
        val extras = sectionProvider()?.prepareConnect()
        val rotationOn = settings.portRotation == PortRotationSetting.AUTOMATIC
        val plan = ConnectCalls.plan(PlanRequest(
            setting = settings.hopSetting,
            viaTransit = ask.viaTransit,
            market = market.row, cc = market.cc,
            maxHops = row?.maxHops,
            dropped = ask.dropTransitCc,
            udpPoliced = caps.fwd, policed = caps.policed,
            carrierOk = row?.carrierOk() ?: false, rotationOn = rotationOn,
            extraCaps = extras?.caps ?: emptyList(),
            dedicated = ip != null,
        )) ?: throw ProviderFailure.BadProviderConfiguration("plan")
        val body = ConnectCalls.body(bodyRequestOf(
            voucher = voucher, location = ask.location, plan = plan,
            require = if (ask.requireCarrier) listOf(REQUIRE_CARRIER) else emptyList(),
            meetEph = extras?.meetEph, routeManual = service.identity.routeHintsOff(),
            smart = ask.smartGuest, label = service.identity.laneS.labelFor(voucher),
        ).copy(ip = ip)) ?: throw ProviderFailure.BadProviderConfiguration("body")
        val reply = send(body, service.identity.netForAccess())
        val accepted = when (val answered = ConnectCalls.answer(
            200, reply.body, settings.hopSetting, ask.viaTransit, market.row, row?.maxHops,
            rotationOn, memory.ifEmpty { null },
        )) {
            is Answered.Accepted -> answered
            is Answered.Refused -> throw ProviderFailure.ConnectRefused(answered.code, 200, reply.headerWasSent)
            null -> throw ProviderFailure.BadProviderConfiguration("answer")
        }
        val response = ConnectCalls.decodeResponse(reply.body)
            ?: throw ProviderFailure.BadProviderConfiguration("response")
        val resolvers = resolversOrRefuse(settings, response, accepted.family, reply.headerWasSent)
        val facts = accepted.facts
        // The section's extras mean QLink chooses the roads: the device starts without endpoints.
        val qlink = extras != null
        val sentTransitCc = plan.transitCc != null
        val built = Built(
            settings = settings,
            always = plan.always,
            transitIsEndpoint = facts.transitIsEndpoint,
            plan = accepted.family,
            resolvers = resolvers,
            uapi = accepted.doc,
            doc = reply.body,
            answer = accepted.answer,
            bytesUsed = accepted.bytesUsed,
            installed = if (qlink) QLinkHop.strip(accepted.doc) else accepted.doc,
            qlinkOffered = qlink,
            routeFacts = QLinkHop.RouteFacts(
                fwdSent = plan.fwdSent,
                marketRelay = plan.marketRelay,
                hops = plan.routeHops,
                forcedAlways = plan.forcedAlways,
                userAutomatic = plan.userAutomatic,
                relayCause = facts.relayCause,
                location = ask.location,
                fwdRetry = ask.fwdOnce,
                continues = ask.continues == true,
                rotation = rotationOn,
                policePrior = plan.policePrior,
                cdnCeilingMs = plan.cdnCeilingMs,
                entryFirst = plan.entryFirst,
            ),
            caps = caps,
            networkType = networkType,
            memory = memory,
            sentTransitCc = sentTransitCc,
            userAlways = settings.hopSetting.isAlways,
            smart = ask.smartGuest,
        )
        return Posted(
            ConnectOutcome(response, reply.headerWasSent, accepted.answer),
            built,
            ConnectedFacts(
                expiresAtMs = facts.expiresAt * 1000L,
                install = facts.install,
                hadTransitHop = facts.hadTransitHop,
                sentTransitCc = sentTransitCc,
                onCarrier = facts.onCarrier,
                qlink = qlink,
                pqWanted = facts.pqWanted,
                carrierHint = facts.carrierHint,
                remainingToday = service.identity.remainingToday.fresh(),
            ),
        )
    }

    // --- the device -----------------------------------------------------------

    override fun applyBlocking(): Boolean = service.applyBlocking()

    override fun tunnelRunning(): Boolean = service.tunnel != null

    override fun establish(slot: Slot): Int =
        service.establish(
            slot.response,
            slot.built.settings,
            slot.built.plan,
            slot.built.resolvers,
            service.meshRoot?.settings,
        )

    override fun startTunnel(fd: Int, installed: String) {
        service.tunnel = FvpnTunnel.start(fd, installed)
    }

    override fun closeFd(fd: Int) {
        service.closeDescriptor(fd)
    }

    override fun closeBlocking() {
        val fd = service.blockingDescriptor
        service.blockingDescriptor = -1
        if (fd >= 0) service.closeDescriptor(fd)
    }

    /**
     * The kept mesh-only device becomes the session's: the engine moves onto the session's
     * interface and takes its document. Only a device kept on the network still current is taken.
     */
    override fun adoptMeshOnly(slot: Slot): Boolean {
        val kept = service.meshKept ?: return false
        val running = kept.tunnel ?: return false
        if (service.meshKeptPathKey != PathWatcher.currentNetworkKeyNow(service)) return false
        val fd = if (slot.fd >= 0) slot.fd else establish(slot)
        val adopted = TunSwap.adopt(
            fd,
            running::swapTun,
            { running.uapiSet(slot.built.installed) },
            service::closeDescriptor,
            kept::close,
        )
        service.meshKept = null
        if (!adopted) {
            // The interface stays parked on the slot for the install that follows.
            slot.fd = fd
            return false
        }
        slot.fd = -1
        service.tunnel = running
        return true
    }

    /** Moves the running engine onto the slot's interface and swaps its document in place. */
    override fun swapInPlace(slot: Slot): Boolean {
        val running = service.tunnel ?: return false
        val plan = TunnelPlan.forSession(
            slot.response,
            slot.built.settings,
            slot.built.plan,
            service.packageName,
            slot.built.resolvers,
            mesh = service.meshRoot?.settings,
        )
        val result = TunSwap.inPlace(
            plan,
            { service.appliedPlan },
            { TunSwap.move({ establish(slot) }, running::swapTun, service::closeDescriptor) },
            ::stopPieces,
            { running.uapiSet(slot.built.installed) },
        )
        return when (result) {
            TunSwap.Result.Moved -> true
            is TunSwap.Result.Rebuild -> {
                // A held interface is parked on the slot; the install builds on it.
                if (result.keptFd >= 0) slot.fd = result.keptFd
                false
            }
        }
    }

    /**
     * The session's attachments once its tunnel runs: the QLink section, the mesh, the
     * published facts, the liveness probe and the push channel.
     */
    override suspend fun started(slot: Slot, swap: Boolean, predecessor: Slot?): Install {
        val running = service.tunnel ?: throw ProviderFailure.NoTunnelDescriptor()
        val built = slot.built
        val hopInput = if (built.qlinkOffered) QLinkHop.input(built.answer, built.uapi, built.routeFacts) else null
        val ok = sectionProvider()?.start(
            running,
            hopInput,
            service.qlinkNetworkInput(built.networkType, built.memory),
        ) ?: false
        qlinkRunning = hopInput != null && ok
        service.meshRoot?.attach(running, service.lastMeshFleet)
        val (pathType, hopCount) = SessionFacts.pathOf(built.transitIsEndpoint)
        TunnelRuntime.publish(
            SessionFacts(
                overlayV4 = slot.response.overlay.v4,
                overlayV6 = slot.response.overlay.v6,
                sessionPublicKey = Base64.getEncoder().encodeToString(slot.voucher.skPub),
                mtu = service.appliedMtu,
                obfuscation = SessionFacts.uapiValue(built.uapi, "obfuscation"),
                padding = SessionFacts.uapiValue(built.uapi, "padding"),
                pathType = pathType,
                hopCount = hopCount,
                exitLocationId = slot.location,
                startedAtEpochSeconds = service.nowSeconds(),
                expiresAtEpochSeconds = slot.response.expiresAt,
            ),
        )
        TunnelRuntime.publishStarted(built.settings)
        TunnelRuntime.publishRoute(RouteLine.of(slot.response))
        VoucherRefillWorker.onConnect(service)
        VoucherRefillWorker.onSpend(service, service.identity, slot.response.expiresAt)
        watchUnderlay()
        service.prober = LivenessProber.of(slot.response)
        service.push?.stop()
        service.push = dialPush(service, slot.voucher, slot.response, slot.location) { event ->
            onPushEvent(slot.attempt, slot.voucher, event)
        }
        // A swap carries over what the predecessor's budget had left.
        val banked = predecessor?.takeIf { swap }?.let { p ->
            ((p.response.budgetBytes ?: 0L) - (p.built.bytesUsed ?: 0L)).coerceAtLeast(0L)
        } ?: 0L
        return Install(
            slot.response.budgetBytes,
            built.bytesUsed,
            banked,
            slot.caps.policed,
            plain = hopInput != null && !ok,
        )
    }

    override suspend fun probe() {
        val running = service.tunnel ?: return
        service.prober?.fire(running)
    }

    override fun mtuLadder(high: Int) {
        val running = service.tunnel ?: throw ProviderFailure.NoTunnelDescriptor()
        running.uapiSet("mtu_ladder=$high\n\n")
    }

    override suspend fun roam() {
        val running = service.tunnel ?: throw ProviderFailure.NoTunnelDescriptor()
        val name = lastRoamInterface ?: service.roamer?.interfaceName ?: return
        running.uapiSet(RoamDocument.roam(name, service.currentMemory()))
    }

    override suspend fun replan() {
        val slot = installedSlot() ?: return
        chain.run(REPLAN_SESSION, emptyList(), slot.response.exitHop?.pubkey.orEmpty())
    }

    /**
     * Stops the session's tunnel. When it may be kept and the mesh wants the device, it stays
     * with the mesh as the kept mesh-only device instead of closing.
     */
    override fun stopTunnel(keepBlocking: Boolean, mayKeep: Boolean, devicesOnly: Boolean) {
        stopPieces()
        service.roamer?.stop()
        service.roamer = null
        val running = service.tunnel ?: return
        service.tunnel = null
        service.meshRoot?.detach()
        TunnelRuntime.publish(null as SessionFacts?)
        if (mayKeep && !keepBlocking && (devicesOnly || service.keepDeviceOnDisconnect) && keepForMesh(running)) {
            return
        }
        runCatching { running.close() }
    }

    override suspend fun meshDevicesOnly() {
        service.startMeshOnly(devicesOnly = true)
    }

    /** Hands [running] to the mesh as its kept device; false when there is no mesh or no clear fleet slot. */
    private fun keepForMesh(running: FvpnTunnel): Boolean {
        val root = service.meshRoot ?: return false
        return TunSwap.keep(
            {},
            { running.uapiSet(it) },
            {
                service.meshKept = MeshOnlyTunnel(root, service::establishMeshOnly, service::closeDescriptor)
                    .also { it.adopt(running) }
                service.meshKeptPathKey = PathWatcher.currentNetworkKeyNow(service)
            },
        )
    }

    /** Stops what rides on the running tunnel; the tunnel itself stays. */
    private fun stopPieces() {
        qlinkRunning = false
        service.push?.stop()
        service.push = null
        service.prober = null
        sectionProvider()?.detach()
    }

    // --- persistence ----------------------------------------------------------

    override fun writeRecord(bytes: String): Boolean =
        files.writeRecord(bytes).also { if (it) proofWritten() }

    override fun discardRecord() {
        files.discardRecord()
    }

    override suspend fun putMemory(blob: String) {
        service.memoryBook.put(service.memoryKey(), blob)
    }

    override suspend fun putImprove(blob: String) {
        service.memoryBook.put(IMPROVE_BOOK_KEY, blob)
    }

    private companion object {
        /** The require word that holds a connect to the carrier. */
        const val REQUIRE_CARRIER = "carrier"

        /** The trigger a session-asked replan is logged with. */
        const val REPLAN_SESSION = "session"
    }
}
