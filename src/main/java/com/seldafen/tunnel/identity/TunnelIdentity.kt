package com.seldafen.tunnel.identity

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.ReasonCodeException
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.Voucher
import com.seldafen.jni.FvpnIdentity
import com.seldafen.tunnel.door.Market
import com.seldafen.tunnel.door.Registry
import com.seldafen.tunnel.ip.IpMint
import com.seldafen.tunnel.ip.IpMintInputs
import com.seldafen.tunnel.ip.IpStore
import com.seldafen.tunnel.ip.dedicatedLive
import com.seldafen.tunnel.ip.meAddons
import com.seldafen.tunnel.mesh.MeshCredential
import com.seldafen.tunnel.mesh.MeshStore
import com.seldafen.tunnel.mesh.MeshTestHooks
import com.seldafen.tunnel.mesh.TunnelMesh
import com.seldafen.tunnel.net.NetDriver
import com.seldafen.tunnel.net.NetFailure
import com.seldafen.tunnel.net.NetFingerprint
import com.seldafen.tunnel.net.NetPath
import com.seldafen.tunnel.net.NetRequest
import com.seldafen.tunnel.net.NetSend
import com.seldafen.tunnel.net.PathWatcher
import com.seldafen.tunnel.net.devConfigInstalled
import com.seldafen.tunnel.net.devConfigRefusal
import com.seldafen.tunnel.service.TierWindow
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelStore
import com.seldafen.tunnel.service.sharedTunnelDataStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import timber.log.Timber

/**
 * Process-wide holder of the tunnel's identity state: the sealed machine key, vouchers, the
 * cached catalog, the mesh store, the network-path driver and the device-scoped control-plane
 * send.
 */
class TunnelIdentity private constructor(context: Context) {
    private val appContext: Context = context.applicationContext
    internal val dataStore: DataStore<Preferences> = sharedTunnelDataStore(context)

    /**
     * Runs after appContext and dataStore are assigned and before every property declared below,
     * so only those two may be touched here.
     */
    init {
        IpStore.install(context)
        // Drops legacy access-key rows left in the shared store.
        CoroutineScope(Dispatchers.IO).launch { purgeLegacyAccessKeys(dataStore) }
    }

    /** Running build's versionCode, 0 when the package info cannot be read. */
    internal val versionCode: Int = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
    }.getOrDefault(0)

    /** The Keystore-sealed machine-key store, seeded from the SSAID-derived value. */
    private val keys: MachineKeyStore = MachineKeyStore(
        dataStore,
        AndroidKeystoreSealer("com.seldafen.tunnel.identity.mk_seal"),
        derivedSeed = { ssaidDerivedSeed(context) },
    )

    /** The single shared network-path driver, lazily constructed. */
    val net: NetDriver? by lazy {
        // Lazy because this body reads tunnelStore and catalog, which are declared further down.
        // An eager initializer would run before they are assigned and see them as null.
        val driver = NetPath.create(
            appContext,
            { edgesRequest() },
            { catalogWithCountry() },
        )
        // The opt-out is stored inverted, so the driver gets true when hints are allowed. This
        // runs on IO so the DataStore read never blocks the first access to net, and it is skipped
        // when NetPath.create returns null.
        CoroutineScope(Dispatchers.IO).launch { driver?.routeHints(!routeHintsOff()) }
        driver
    }

    /** The device-local route-hints opt-out. */
    val routeHintsOffFlow: Flow<Boolean> =
        dataStore.data.map { it[ROUTE_HINTS_OFF_KEY] ?: false }

    /** The stored opt-out, false when it cannot be read. */
    suspend fun routeHintsOff(): Boolean =
        runCatching { routeHintsOffFlow.first() }.getOrDefault(false)

    /** Persists the opt-out and pushes the gate to the live driver. */
    suspend fun setRouteHintsOff(off: Boolean) {
        dataStore.edit { it[ROUTE_HINTS_OFF_KEY] = off }
        // Reading net here builds the driver if nothing has touched it yet. The value is saved
        // before the push, so a driver built later still starts with the stored gate.
        net?.routeHints(!off)
    }

    val vouchers: VoucherStore = VoucherStore(
        dataStore,
        AndroidKeystoreSealer("com.seldafen.tunnel.identity.voucher_seal"),
    )

    private val tunnelStore: TunnelStore = TunnelStore(dataStore)

    private val resources: Resources = context.resources

    private val connectivity: ConnectivityManager? = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Evaluated on every call, so a locale change is picked up without a restart.
     */
    internal val countryCode: () -> String = { resources.configuration.locales[0].country ?: "" }

    /**
     * Passed as a supplier, so NetSend does not force the lazy driver to be built at construction.
     */
    private val netSend = NetSend({ net }, countryCode)

    val catalog: CatalogFetcher = CatalogFetcher(dataStore, { net }, countryCode)

    internal val registration: DeviceRegistration = DeviceRegistration(
        keys::load,
        { key: MachineKey, body: ByteArray ->
            netSend.execute(
                catalog.cachedCatalog(),
                ApiRequestSigner(key, API_BASE_URL),
                "POST",
                "/v1/device/register",
                body,
                false,
            )
        },
        platform(context),
        DataStoreRegisterCell(dataStore),
    )

    val mesh: MeshStore by lazy {
        MeshStore(dataStore, AndroidKeystoreSealer("com.seldafen.tunnel.mesh.key_seal")) {
            val pair = FvpnIdentity.sessionKeyPair()
            // Secret first, then public, the order MeshStore's generator returns them in.
            pair.secret to pair.public
        }
    }

    val laneS: LaneS = LaneS(
        store = DataStoreLaneStore(dataStore, AndroidKeystoreSealer("com.seldafen.tunnel.identity.lane_s_seal")),
    )

    val remainingToday: RemainingToday = RemainingToday()

    val ipMint: IpMint = IpMint(
        { ipMintInputs() },
        post = { body: String ->
            // The http status of the /v1/ip request; 0 when no path is up or the send fails.
            try {
                // This also updates netLast as a side effect.
                val active = netNow()
                if (active == null) {
                    0
                } else {
                    val response = active.send(
                        NetRequest(
                            "POST",
                            "sess.vpn.example",
                            "/v1/ip",
                            listOf("Content-Type" to "application/json"),
                            body.toByteArray(),
                        ),
                    )
                    response?.status ?: 0
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation keeps propagating. Any other
                // failure is reported as status 0.
                throw e
            } catch (e: Exception) {
                0
            }
        },
    )

    /** The ticket minter, fed with the machine key, the catalog and the mesh and net seams. */
    internal val minter: TicketMinter = TicketMinter(
        machineKey = keys::load,
        catalogFetcher = catalog,
        send = netSend,
        baseUrl = API_BASE_URL,
        meshKeys = {
            if (!TunnelMesh.buildCanRunMesh || !TunnelMesh.switchedOn(mesh)) {
                // The minter gets no mesh keys when mesh cannot run in this build or is switched
                // off.
                null
            } else {
                mesh.keys()
            }
        },
        onMeshCredential = { credential: ByteArray -> mesh.setCredential(credential) },
        reportBlinded = { count: Int ->
            net?.reportBlinded(count, System.currentTimeMillis() / 1000) ?: emptyList()
        },
        reportMinted = { token: String?, sigs: List<String> -> net?.reportMinted(token, sigs) },
        obsAsk = {
            val row = catalog.cachedCatalog()
            laneS.ask(
                row?.document,
                row?.signature,
                ObsCohortLab.on(),
                PathWatcher.currentNetworkKeyNow(appContext),
                versionCode,
            )
        },
        onRemainingToday = remainingToday::record,
        ipAsk = ipAsker(ipMint),
    )

    /**
     * Plain mints and ring mints use separate gates, so a ring refill never waits behind a plain
     * mint. Within one gate only one mint is in flight.
     */
    private val mintGate = MintGate<Voucher>()

    private val ringMintGate = MintGate<Voucher>()

    /** The active path as of the last [netNow] read. */
    @Volatile
    var netLast: NetDriver? = null
        private set

    @Volatile
    var lastConnectAttemptAt: Long? = null

    /** The placement CC kept for the current activation, set by [beginPlacement]. */
    @Volatile
    private var sessionPlacement: String? = null

    /** The active network's transport fingerprint. */
    fun networkId(): String {
        // Copied into a local so the nullable property is read once.
        val connectivity = connectivity
        val capabilities = connectivity?.let {
            // A throwing capabilities lookup is treated the same as no capabilities.
            runCatching { it.getNetworkCapabilities(it.activeNetwork) }.getOrNull()
        }
        return NetFingerprint.of(
            connectivity != null,
            capabilities != null,
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true,
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true,
        )
    }

    /** A signed control-plane send; device-scoped sends go through the registration. */
    suspend fun send(
        method: String,
        path: String,
        body: ByteArray?,
        withDevice: Boolean,
        force: Boolean,
    ): SendOutcome {
        val signed: suspend () -> SendOutcome = {
            netSend.execute(
                catalog.cachedCatalog(),
                ApiRequestSigner(keys.load(), API_BASE_URL),
                method,
                path,
                body,
                withDevice,
            )
        }
        if (!withDevice) return signed()
        // Device-scoped sends are wrapped by the registration. force is passed through, reason
        // codes become NetFailure, and only error answers report a code.
        return registration.around(
            force,
            { code: ReasonCode -> NetFailure(code.id) },
            sendCodeOf,
            signed,
        )
    }

    suspend fun netForAccess(): NetDriver? = netNow()

    /** The driver when its path is active, else null; remembered as [netLast]. */
    fun netNow(): NetDriver? {
        // Returned only while its path is active, so callers get null rather than an inactive
        // driver.
        val active = net?.takeIf { NetPath.active(it) }
        netLast = active
        return active
    }

    internal suspend fun signer(): ApiRequestSigner = ApiRequestSigner(keys.load(), API_BASE_URL)

    /** Reads the placement once per activation, falling back to the locale country. */
    suspend fun beginPlacement() {
        // A single read per activation. With no active path, or when the placement call throws,
        // the locale country is kept instead.
        sessionPlacement = try {
            val driver = netForAccess()
            if (driver == null) {
                countryCode()
            } else {
                driver.placement(countryCode()).cc
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            countryCode()
        }
    }

    /** The kept placement CC, uppercased. */
    fun placementCC(): String = (sessionPlacement ?: countryCode()).uppercase()

    /** The Market row for [cc] of the cached catalog, null without one. */
    private suspend fun marketRow(cc: String): MarketRow? {
        val doc = catalog.cachedCatalog() ?: return null
        return Market.row(doc.document, doc.signature, cc)
    }

    suspend fun transitCC(): String? =
        try {
            val cc = sessionPlacement ?: countryCode()
            marketRow(cc).transitCC(cc)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

    /** The placement CC together with its Market row object. */
    suspend fun marketAsk(): MarketAsk =
        try {
            val cc = sessionPlacement ?: countryCode()
            val doc = catalog.cachedCatalog()
            val row = doc?.let { Market.rowObject(it.document, it.signature, cc) }
            MarketAsk(cc, row)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure yields an empty CC with no row, never an exception.
            MarketAsk("", null)
        }

    /** The placement CC with obfuscation and relay use from its Market row; null on an empty CC. */
    suspend fun placement(): StrategyPlacement? {
        return try {
            val cc = (sessionPlacement ?: countryCode()).uppercase()
            // The locale country can be empty, for example with a root locale, and then no
            // placement is returned.
            if (cc.isEmpty()) return null
            val row = marketRow(cc)
            StrategyPlacement(cc, row?.obfuscation ?: "", row?.useRelay ?: false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    suspend fun marketMtuLadder(): Boolean =
        try {
            marketRow(sessionPlacement ?: countryCode())?.mtuLadder ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }

    suspend fun mint(tier: Tier, ring: VoucherStore.Ring? = null): Voucher {
        if (devConfigInstalled()) throw devConfigRefusal()
        return mintThroughGate(tier, ring)
    }

    /** One mint in flight per gate; the outcome is published as the last issue failure. */
    private suspend fun mintThroughGate(tier: Tier, ring: VoucherStore.Ring?): Voucher =
        (if (ring == null) mintGate else ringMintGate).run {
            try {
                val voucher = vouchers.mintInto(ring) { slot -> minter.mint(tier, slot) }
                // A successful mint clears any failure code published earlier.
                TunnelRuntime.publishLastIssueFailure(null)
                voucher
            } catch (e: ReasonCodeException) {
                // The code is published before the rethrow, so observers see why the last issue
                // failed even though the caller gets the exception.
                TunnelRuntime.publishLastIssueFailure(e.code)
                throw e
            }
        }

    /**
     * Keeps a usable mesh credential: returns early when mesh cannot run or is off, or when the
     * stored credential is still usable; otherwise issues one through the test hook or mints.
     * Failures are only logged.
     */
    suspend fun ensureMeshCredential(nowSeconds: Long = System.currentTimeMillis() / 1000) {
        val overrides = MeshTestHooks.overrides
        // A test hook lets the refresh run even on builds that cannot run mesh.
        if (!TunnelMesh.buildCanRunMesh && overrides == null) return
        if (!TunnelMesh.switchedOn(mesh)) return
        // A test hook without issue disables the refresh outright. It does not fall back to
        // minting.
        if (overrides != null && overrides.issue == null) return
        val meshKey = mesh.keys() ?: return
        if (MeshCredential.usable(mesh.credential(), meshKey, nowSeconds, MESH_CREDENTIAL_MARGIN_S)) return
        try {
            val issue = overrides?.issue
            if (issue != null) {
                val issued = issue(meshKey)
                if (issued != null) {
                    // A credential is installed only when it names the current mesh key. Any other
                    // result is dropped silently.
                    val install = if (MeshCredential.names(issued, meshKey)) issued else null
                    if (install != null) {
                        mesh.setCredential(install)
                    }
                }
            } else {
                val row = tunnelStore.entitlement()
                // No credential is set here. It arrives through the minter's setMeshCredential
                // seam while minting. The dev-config refusal in mint still applies.
                mint(row?.mintTier ?: Tier.FREE)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("NE").i("mesh: credential refresh failed err=%s", e.javaClass.simpleName)
        }
    }

    /** The IP mint inputs from the stored entitlement and the cached catalog; null without entitlement. */
    private suspend fun ipMintInputs(): IpMintInputs? {
        val row = tunnelStore.entitlement() ?: return null
        val doc = catalog.cachedCatalog()
        val keysArray = doc?.let {
            runCatching {
                // Unparseable JSON, or an ip_keys value that is not an array, gives null, which is
                // replaced by an empty array below.
                Json.parseToJsonElement(it.document.decodeToString())
                    .jsonObject["ip_keys"] as? JsonArray
            }.getOrNull()
        }
        val node = doc?.let { Registry.catalogRows(it.document, it.signature) }
        val pools = node?.get("ip_pools") as? JsonArray
        return IpMintInputs(
            dedicatedLive(
                row.addons.takeIf {
                    // Addons count only when the entitlement's timestamp passes TierWindow.trusted
                    // at the current epoch second. Otherwise dedicatedLive gets null.
                    TierWindow.trusted(row.at, System.currentTimeMillis() / 1000)
                },
            ),
            row.mintTier == Tier.PREMIUM,
            keysArray ?: JsonArray(emptyList()),
            pools ?: JsonArray(emptyList()),
        )
    }

    suspend fun needsMint(location: String?, nowEpochSeconds: Long): Boolean {
        // The IP check runs only when the vouchers do not already need a mint.
        if (vouchers.needsMint(location, nowEpochSeconds)) return true
        return ipMint.needsIpd()
    }

    /**
     * Refreshes the entitlement over a device-scoped `/v1/me` and records it; returns the
     * recorded tier, or null when the request fails or the reply is not a usable 200.
     */
    internal suspend fun refreshedMintTier(): Tier? {
        val outcome = try {
            // Device-scoped and forced. Any exception other than cancellation yields null rather
            // than propagating.
            send("POST", "/v1/me", null, true, true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        val sent = outcome as? SendOutcome.Sent ?: return null
        // Only a Sent outcome with status 200 is recorded. Redirects and other 2xx replies are
        // ignored.
        if (sent.response.status != 200) return null
        val (tier, remaining) = parseMeEntitlement(sent.response.body) ?: return null
        tunnelStore.recordEntitlement(
            tier,
            remaining,
            System.currentTimeMillis() / 1000,
            parseMeCarrierState(sent.response.body),
            parseMeCarrierResetsAt(sent.response.body),
            meAddons(sent.response.body),
        )
        return tier
    }

    companion object {
        const val API_BASE_URL = "https://api.vpn.example"
        /**
         * 43200 s is 12 hours.
         */
        const val MESH_CREDENTIAL_MARGIN_S = 43200L

        internal val ROUTE_HINTS_OFF_KEY: Preferences.Key<Boolean> = booleanPreferencesKey("routeHintsOff")

        @Volatile private var shared: TunnelIdentity? = null

        fun of(context: Context): TunnelIdentity =
            shared ?: synchronized(this) {
                // Double-checked under the companion lock, so only one instance is built even when
                // callers race. It is built from the application context so the singleton never
                // holds on to an Activity.
                shared ?: TunnelIdentity(context.applicationContext).also { shared = it }
            }

        /** `androidtv` when the host carries the Leanback feature, `android` otherwise. */
        private fun platform(context: Context): String =
            if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                "androidtv"
            } else {
                "android"
            }
    }
}
