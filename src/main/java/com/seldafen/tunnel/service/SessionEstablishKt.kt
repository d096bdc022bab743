package com.seldafen.tunnel.service

import android.net.VpnService
import android.os.Build
import com.seldafen.core.wire.ConnectResponse
import com.seldafen.core.wire.FamilyPlan
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.core.wire.Voucher
import com.seldafen.tunnel.door.ResolverReply
import com.seldafen.tunnel.identity.mintRetryingUnreachable
import com.seldafen.tunnel.mesh.MeshNetSettings
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * Returns the detached tunnel descriptor, which the caller then owns. Throws ProviderFailure for
 * missing VPN consent, rejected settings or a null descriptor.
 */
fun FvpnVpnService.establish(
    response: ConnectResponse,
    settings: TunnelSettings,
    plan: FamilyPlan,
    resolvers: ResolverReply,
    mesh: MeshNetSettings? = null,
): Int {
    // A non-null intent means VPN consent is not granted, so no interface can be built.
    if (VpnService.prepare(this) != null) throw ProviderFailure.PermissionDenied()
    val pkg = packageName
    val tunnelPlan = TunnelPlan.forSession(response, settings, plan, pkg, resolvers, mesh = mesh)
    // A live tunnel is left untouched. Without one, the blocking interface goes up before the
    // failure is thrown.
    tunnelPlan.degradedTo?.let { reason ->
        Timber.tag("NE").e("cfg refused reason=%s: keeping the live session or blocking", reason.id)
        if (tunnel == null) applyBlocking()
        throw ProviderFailure.SettingsRejected(reason.id)
    }
    // The MTU the plan sets, or 0 when it sets none.
    appliedMtu = tunnelPlan.ops.filterIsInstance<BuilderOp.Mtu>().firstOrNull()?.mtu ?: 0
    val builder = Builder()
    if (!tunnelPlan.applyTo(builder, this)) throw ProviderFailure.SettingsRejected("no_address")
    val established = try {
        builder.establish()
    } catch (rejected: IllegalStateException) {
        throw ProviderFailure.SettingsRejected(rejected.javaClass.simpleName)
    } catch (rejected: IllegalArgumentException) {
        throw ProviderFailure.SettingsRejected(rejected.javaClass.simpleName)
    } ?: throw ProviderFailure.NoTunnelDescriptor()
    // The old blocking descriptor is closed only after the new interface exists, so one interface
    // is always up. -1 marks that none is held.
    closeDescriptor(blockingDescriptor)
    blockingDescriptor = -1
    meshAddrOnInterface = mesh?.addr4
    appliedPlan = tunnelPlan
    // detachFd hands the raw descriptor to the caller; use then closes the emptied wrapper.
    return established.use { it.detachFd() }
}
/**
 * Returns false without consent or on rejected settings. Any current blocking descriptor is then
 * kept.
 */
fun FvpnVpnService.applyBlocking(): Boolean {
    if (VpnService.prepare(this) != null) return false
    val tunnelPlan = TunnelPlan.blocking(packageName)
    val builder = Builder()
    if (!tunnelPlan.applyTo(builder, this)) return false
    val established = runCatching { builder.establish() }
        .onFailure { err ->
            // Logged by class name only.
            Timber.tag("NE").e("blocking settings rejected err=%s", err.javaClass.simpleName)
        }
        .getOrNull() ?: return false
    closeDescriptor(blockingDescriptor)
    blockingDescriptor = established.use { it.detachFd() }
    appliedPlan = null // the blocking interface carries no session plan
    return true
}
/** Country of the first configured locale, or empty. */
fun FvpnVpnService.countryCode(): String = resources.configuration.locales[0].country ?: ""
/**
 * Mints a voucher at connect when the ring is empty, retrying while the
 * minting is unreachable. Cancellation propagates as is; any other failure
 * becomes a [ProviderFailure].
 */
suspend fun FvpnVpnService.mintForConnect(tier: Tier): Voucher {
    val voucher = try {
        mintRetryingUnreachable { identity.mint(tier) }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (thrown: Exception) {
        throw ProviderFailure.ofMint(thrown)
    }
    Timber.tag("NE").i("ring empty: minted a voucher at connect")
    return voucher
}
/**
 * Publishes the always-on and lockdown state. No-op before Android Q, where
 * they cannot be read.
 */
fun FvpnVpnService.publishAlwaysOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        TunnelRuntime.publishAlwaysOn(isAlwaysOn, isLockdownEnabled)
}
