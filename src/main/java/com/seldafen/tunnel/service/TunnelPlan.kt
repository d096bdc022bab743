package com.seldafen.tunnel.service

import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import com.seldafen.core.wire.ConnectResponse
import com.seldafen.core.wire.FamilyPlan
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.SplitTunnelMode
import com.seldafen.core.wire.TunnelConstants
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.door.Registry
import com.seldafen.tunnel.door.ResolverReply
import com.seldafen.tunnel.mesh.MeshMode
import com.seldafen.tunnel.mesh.MeshNetSettings
import java.net.InetAddress
import timber.log.Timber

/**
 * Maps a connect response onto a `VpnService.Builder`
 * configuration. [forSession] is the tunnelled posture;
 * [blocking] is the fail-closed TUN.
 *
 * The plan is pure data: a list of [BuilderOp]s that [applyTo] replays
 * onto a `Builder`.
 */
data class TunnelPlan(
    val ops: List<BuilderOp>,
    val degradedTo: ReasonCode? = null,
) {
    /**
     * Replays [ops] onto [builder], one call per op. [BuilderOp.ExcludeRoute]
     * needs API 33 and [BuilderOp.Metered] API 29; on older devices they are
     * skipped. An op the builder rejects is logged and skipped.
     *
     * Returns whether at least one address was added.
     */
    fun applyTo(
        builder: VpnService.Builder,
        service: VpnService
    ): Boolean {
        // Counts only addresses the builder accepted. The increment runs after addAddress returns,
        // so a call that throws is not counted.
        var recorded = 0
        ops.forEach { op ->
            try {
                // Each op has its own try, so one rejected op never stops the ones after it.
                when (op) {
                    is BuilderOp.Address ->
                        builder.addAddress(op.address, op.prefixLength)
                        .also { recorded++ }
                    is BuilderOp.Route ->
                        builder.addRoute(op.address, op.prefixLength)
                    is BuilderOp.Dns -> builder.addDnsServer(op.server)
                    // Acts on the service at once rather than on the builder. A null list lets the
                    // system follow its default network as the underlying one.
                    BuilderOp.UnderlyingNetworks ->
                        service.setUnderlyingNetworks(null)
                    is BuilderOp.Session -> builder.setSession(op.name)
                    is BuilderOp.SearchDomain ->
                        builder.addSearchDomain(op.domain)
                    is BuilderOp.ExcludeRoute ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // For an IP literal, getByName makes no lookup. A bad address or
                            // prefix length throws here and is caught below.
                            builder.excludeRoute(
                                IpPrefix(
                                    InetAddress.getByName(op.address),
                                    op.prefixLength,
                                )
                            )
                        }
                    is BuilderOp.Mtu ->
                        builder.setMtu(op.mtu)
                    is BuilderOp.Metered ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            builder.setMetered(op.metered)
                        }
                    is BuilderOp.DisallowApp -> builder.addDisallowedApplication(op.packageName)
                    is BuilderOp.AllowApp -> builder.addAllowedApplication(op.packageName)
                    // Finalizer — last op.
                    is BuilderOp.Blocking ->
                        builder.setBlocking(op.blocking)
                }
            } catch (e: Exception) {
                // Only the op and exception class names are logged, never addresses or package
                // names.
                Timber.tag(TAG)
                    .w(
                        "cfg.rejected op=%s err=%s",
                        op.javaClass.simpleName,
                        e.javaClass.simpleName,
                    )
            }
        }
        // False means the builder accepted no address at all.
        return recorded > 0
    }

    companion object {
        /**
         * The app's session name.
         */
        const val SESSION_NAME = "SeldaFen"

        private const val TAG = "NE"

        /**
         * The fail-closed sinkhole addresses, used verbatim by the blocking TUN.
         */
        const val V4_BLOCKED_ADDRESS = "192.0.2.1"

        const val V6_BLOCKED_ADDRESS = "2001:db8::1"

        /**
         * Placeholder DNS for the fail-closed TUN (its
         * default route is a black hole, so any resolver works as a placeholder).
         */
        const val DNS_PLACEHOLDER = "192.0.2.1"

        /**
         * The interface MTU reported by the door [Registry], resolved lazily.
         */
        val DEFAULT_MTU: Int? by lazy {
            // Computed once, on first access. A null from the registry is cached too and never
            // retried, and the plans then carry no Mtu op.
            Registry.interfaceMtu()
        }

        /**
         * The mesh overlay prefixes routed into the tunnel whenever a
         * mesh is present: 100.80.0.0/12 + fd32:8e7a:a6e0::/48.
         */
        val MESH_PREFIXES: List<Pair<String, Int>> =
            listOf("100.80.0.0" to 12, "fd32:8e7a:a6e0::" to 48)

        /**
         * The LAN bypass: when `allowLocalNetwork` is on, these
         * [LOCAL_NETWORKS] are EXCLUDED from the TUN (so the OS keeps them on the
         * physical link) rather than captured.
         */
        val LOCAL_NETWORKS: List<Pair<String, Int>> =
            TunnelConstants.LOCAL_NETWORKS

        /**
         * IPv6 prefixes routed back into the tunnel when `allowLocalNetwork`
         * is on and the plan carries IPv6.
         */
        val OWN_OVERLAY_V6: List<Pair<String, Int>> =
            TunnelConstants.OWN_OVERLAY_V6

        /**
         * The fail-closed config: a black hole on both
         * families (TEST-NET `192.0.2.1/32` + `2001:db8::1/128`, default routes)
         * so nothing can leak.
         */
        fun blocking(ownPackage: String): TunnelPlan =
            TunnelPlan(
                listOf(
                    BuilderOp.Session(SESSION_NAME),
                    // Self-exclude even on the fail-closed sinkhole.
                    BuilderOp.DisallowApp(ownPackage),
                    BuilderOp.Address(V4_BLOCKED_ADDRESS, 32),
                    BuilderOp.Address(V6_BLOCKED_ADDRESS, 128),
                    BuilderOp.Dns(DNS_PLACEHOLDER),
                    BuilderOp.Route("0.0.0.0", 0),
                    BuilderOp.Route("::", 0)
                )
                    .let { listOfNotNull(*it.toTypedArray(),
                        DEFAULT_MTU?.let { mtu -> BuilderOp.Mtu(mtu) })
                    }
                    .plus(
                        listOf(
                            BuilderOp.Metered(false),
                            BuilderOp.UnderlyingNetworks,
                            BuilderOp.Blocking(true)
                        )
                    )
            )

        /**
         * Maps a server-committed session: the exit's `allowedIps` that [plan]
         * carries become routes, alongside the TUN addresses and the DNS servers.
         *
         * A response without an exit hop falls back to [blocking]
         * with [ReasonCode.CP_BAD_REQUEST]; a family the plan carries that ends up
         * without a route falls back to [blocking] with
         * [ReasonCode.NE_SETTINGS_REJECTED].
         *
         * The MTU op is appended when [mtu] is non-null.
         *
         * [mesh]: when present, its overlay addresses install as /32 + /128, its
         * search domains and [MESH_PREFIXES] are added, and its DNS servers, when
         * any, replace [resolvers].
         */
        fun forSession(
            response: ConnectResponse,
            settings: TunnelSettings,
            plan: FamilyPlan,
            ownPackage: String,
            resolvers: ResolverReply,
            mtu: Int? = DEFAULT_MTU,
            mesh: MeshNetSettings? = null
        ): TunnelPlan {
            // Without an exit hop there is nothing to route, so the fail-closed TUN is returned
            // instead.
            val hop = response.exitHop
                ?: return blocking(ownPackage)
                    .copy(degradedTo = ReasonCode.CP_BAD_REQUEST)
            val configureRoutes =
                hop.allowedIPs
                    .filter { plan.carries(it) }
                    .map { cidr ->
                        val parts = splitCIDR(cidr)
                        // An entry such as "/24" yields an empty address and is dropped by the
                        // filter below.
                        BuilderOp.Route(parts.first, parts.second)
                    }
                    .filter { it.address.isNotEmpty() }
            // The family is told apart only by a colon in the address text.
            val carriesV4 = configureRoutes.any { !it.address.contains(":") }
            val carriesV6 = configureRoutes.any { it.address.contains(":") }
            if (
                plan.v4.carried && !carriesV4 ||
                plan.v6.carried && !carriesV6
            )
                return blocking(ownPackage).copy(
                    degradedTo = ReasonCode.NE_SETTINGS_REJECTED
                )
            // Mesh DNS servers replace the exit resolvers; a sentinel resolver reply
            // falls back to the placeholder.
            val dnsServers = mesh?.dnsServers?.takeIf { it.isNotEmpty() }
                ?: (if (resolvers.sentinel) listOf(DNS_PLACEHOLDER) else resolvers.servers)
            return TunnelPlan(
                listOfNotNull(
                    BuilderOp.Session(SESSION_NAME),
                    // Mode is mutually exclusive: EXCLUDE → disallow the exempt apps;
                    // INCLUDE → allow-list ONLY the listed apps. Never the own package.
                    *(
                        if (settings.routeAllApps) {
                            // routeAllApps adds no per-app rules, so every app, this one included,
                            // uses the tunnel.
                            emptyList<BuilderOp>()
                        } else {
                            when (settings.effectiveSplitTunnelMode) {
                                // The own package is filtered out, so in EXCLUDE mode the app's
                                // own traffic stays in the tunnel. In INCLUDE mode it is never
                                // allow-listed, so it stays outside.
                                SplitTunnelMode.EXCLUDE -> settings.excludedApps
                                    .filter { it != ownPackage }
                                    .map { pkg ->
                                        BuilderOp.DisallowApp(pkg) as BuilderOp
                                    }
                                // Android throws when allowed and disallowed apps are mixed on one
                                // builder, so each mode uses only one list. If filtering leaves
                                // this list empty, no AllowApp op is emitted and the builder then
                                // routes every app.
                                SplitTunnelMode.INCLUDE -> settings.includedApps
                                    .filter { it != ownPackage }
                                    .distinct()
                                    .map { pkg ->
                                        BuilderOp.AllowApp(pkg) as BuilderOp
                                    }
                            }
                        }
                    ).toTypedArray(),
                    BuilderOp.Address(plan.v4.address, plan.v4.prefixLength),
                    BuilderOp.Address(plan.v6.address, plan.v6.prefixLength),
                    // Mesh overlay addresses as /32 + /128.
                    mesh?.addr4?.let { BuilderOp.Address(it, 32) },
                    mesh?.addr6?.let { BuilderOp.Address(it, 128) },
                ) + dnsServers.map {
                    // With no mesh DNS and an empty resolver list, no Dns op is emitted.
                    BuilderOp.Dns(it) as BuilderOp
                } + listOfNotNull(
                    mesh?.searchDomains?.map { BuilderOp.SearchDomain(it) },
                ).flatten() + configureRoutes + listOfNotNull(
                    // Capture IPv6 the plan does not carry so it cannot
                    // bypass the tunnel.
                    BuilderOp.Route("::", 0)
                    .takeIf { !plan.v6.carried } as BuilderOp?
                ) + MESH_PREFIXES
                    .takeIf { mesh != null }
                    .orEmpty()
                    .map {
                        BuilderOp.Route(it.first, it.second) as BuilderOp
                    } + listOfNotNull(
                    // LAN bypass: when the plan carries IPv6, the overlay prefixes
                    // not owned by the mesh are routed back into the tunnel;
                    // the local networks are excluded.
                    *(
                        OWN_OVERLAY_V6
                        .filter { it !in MESH_PREFIXES }
                        .map {
                            // The filter compares whole (address, prefix) pairs, so only exact
                            // duplicates of MESH_PREFIXES are skipped.
                            BuilderOp.Route(
                                it.first, it.second
                            ) as BuilderOp
                        }
                    )
                        .takeIf {
                            settings.allowLocalNetwork && plan.v6.carried
                        }.orEmpty().toTypedArray(),
                    *LOCAL_NETWORKS
                        .takeIf { settings.allowLocalNetwork }
                        ?.map {
                            // ExcludeRoute ops are skipped by applyTo below API 33, so on older
                            // devices the local networks stay inside whatever routes capture them.
                            BuilderOp.ExcludeRoute(it.first, it.second) as BuilderOp
                        }.orEmpty().toTypedArray(),
                    mtu?.let { BuilderOp.Mtu(it) }
                ) + listOf(
                    // The tunnel itself is not reported as metered.
                    BuilderOp.Metered(false),
                    BuilderOp.UnderlyingNetworks,
                    BuilderOp.Blocking(true)
                )
            )
        }

        /**
         * A plan for the mesh alone, with no server-committed exit. Returns null
         * when the mesh has no IPv4 address.
         *
         * In [MeshMode.EXIT] default routes for both families are added and, when
         * `allowLocalNetwork` is on, [LOCAL_NETWORKS] are excluded. [MESH_PREFIXES]
         * are always routed.
         */
        fun forMesh(
            mesh: MeshNetSettings,
            settings: TunnelSettings,
            ownPackage: String,
            mtu: Int? = DEFAULT_MTU
        ): TunnelPlan? {
            // Without an IPv4 overlay address no mesh plan is built; addr6 alone is not enough.
            val addr4 = mesh.addr4 ?: return null
            val configureExit = mesh.mode == MeshMode.EXIT
            return TunnelPlan(
                listOfNotNull(
                    BuilderOp.Session(SESSION_NAME),
                    // Mode is mutually exclusive (see [forSession]):
                    // route-all never excludes per-app; explicit EXCLUDE → disallow exempt apps;
                    // INCLUDE → allow-list only the listed apps (never the own package).
                    *(
                        if (settings.routeAllApps) {
                            emptyList<BuilderOp>()
                        } else {
                            when (settings.effectiveSplitTunnelMode) {
                                SplitTunnelMode.EXCLUDE -> settings.excludedApps
                                    .filter { it != ownPackage }
                                    .map { pkg ->
                                        BuilderOp.DisallowApp(pkg) as BuilderOp
                                    }
                                SplitTunnelMode.INCLUDE -> settings.includedApps
                                    .filter { it != ownPackage }
                                    .distinct()
                                    .map { pkg ->
                                        BuilderOp.AllowApp(pkg) as BuilderOp
                                    }
                            }
                        }
                    ).toTypedArray(),
                    BuilderOp.Address(addr4, 32),
                    mesh.addr6?.let { BuilderOp.Address(it, 128) },
                ) + mesh.dnsServers.map { dns -> BuilderOp.Dns(dns) } +
                    mesh.searchDomains.map {
                        s ->
                        BuilderOp.SearchDomain(s)
                    } +
                    (
                        listOfNotNull(
                            BuilderOp.Route("0.0.0.0", 0),
                            BuilderOp.Route("::", 0),
                        )
                        .takeIf { configureExit }
                        .orEmpty()
                    ) + MESH_PREFIXES.map {
                        BuilderOp.Route(
                            it.first,
                            it.second,
                        ) as BuilderOp
                    } + (
                    LOCAL_NETWORKS
                    .takeIf {
                        // Exclusions are added only in exit mode. Otherwise only MESH_PREFIXES are
                        // routed and no default routes exist to exclude from.
                        configureExit &&
                            settings.allowLocalNetwork
                    }?.map { BuilderOp.ExcludeRoute(it.first, it.second) as BuilderOp }
                    .orEmpty()
                ) + listOfNotNull(
                    mtu?.let { BuilderOp.Mtu(it) } as BuilderOp?
                ) + listOf(
                    // The tunnel itself is not reported as metered.
                    BuilderOp.Metered(false),
                    BuilderOp.UnderlyingNetworks,
                    BuilderOp.Blocking(true)
                )
            )
        }

        /**
         * Splits an allowedIps entry into (address, prefixLength).
         * A missing slash (bare host) or an unparsable prefix
         * defaults to the family's host prefix.
         */
        internal fun splitCIDR(text: String): Pair<String, Int> {
            val slash = text.indexOf('/')
            // The family comes from the whole text, so a malformed prefix cannot change it.
            val host = if (text.contains(':')) 128 else 32
            if (slash < 0) return text to host
            return text.substring(0, slash) to
                (text.substring(slash + 1).toIntOrNull() ?: host)
        }
    }
}
