/*
 * Keeps one native mesh tunnel in step with the requested settings. apply either leaves the tunnel
 * as it is, moves it onto a new tun interface through TunSwap, or starts a replacement on a
 * descriptor from establish and re-attaches the MeshRoot. tunnel and applied are volatile, so
 * viaExit can read them without the lock, while every write runs under the lock. A tunnel taken in
 * through adopt has no applied settings, and dropAdopted relies on that.
 */
package com.seldafen.tunnel.service

import com.seldafen.jni.FvpnIdentity
import com.seldafen.jni.FvpnNativeException
import com.seldafen.jni.FvpnTunnel
import com.seldafen.tunnel.mesh.MeshMode
import com.seldafen.tunnel.mesh.MeshNetSettings
import com.seldafen.tunnel.mesh.MeshRoot
import com.seldafen.tunnel.mesh.MeshSnapshot
import com.seldafen.tunnel.session.TunSwap
import timber.log.Timber

/**
 * establish returns a tun descriptor for a plan, or null if none could be made; closeDescriptor
 * releases a descriptor once FvpnTunnel.start has been handed it.
 */
internal class MeshOnlyTunnel(
    private val root: MeshRoot,
    private val establish: (TunnelPlan) -> Int?,
    private val closeDescriptor: (Int) -> Unit,
) {
    @Volatile var tunnel: FvpnTunnel? = null
        private set

    @Volatile var applied: MeshNetSettings? = null
        private set

    /**
     * An adopted tunnel with no applied settings reads false.
     */
    val viaExit: Boolean
        get() = tunnel != null && applied?.mode == MeshMode.EXIT

    /**
     * A null plan returns true, closing only an adopted tunnel. Returns false when no descriptor
     * is usable or the native start throws, leaving the old tunnel in place.
     */
    @Synchronized fun apply(settings: MeshNetSettings, plan: TunnelPlan?): Boolean {
        if (plan == null) {
            dropAdopted()
            return true
        }
        val live = tunnel
        val active = applied
        // On a match the new settings are not stored, so fields outside sameInterface keep their
        // old values in applied.
        if (live != null && active != null && sameInterface(active, settings)) return true

        val keptFd: Int =
            if (live != null) {
                // Try to move the existing tunnel onto a fresh interface before rebuilding it.
                when (
                    val outcome = TunSwap.move(
                        { establish(plan) },
                        live::swapTun,
                        closeDescriptor,
                    )
                ) {
                    TunSwap.Result.Moved -> {
                        applied = settings
                        Timber.tag(TAG).i("mesh only: interface moved in place exit=%b", settings.mode == MeshMode.EXIT)
                        return true
                    }
                    is TunSwap.Result.Rebuild ->
                        if (outcome.keptFd < 0) {
                            dropAdopted()
                            return false
                        } else {
                            outcome.keptFd
                        }
                }
            } else {
                establish(plan) ?: return false
            }
        val started =
            try {
                FvpnTunnel.start(keptFd, uapi())
            } catch (error: FvpnNativeException) {
                Timber.tag(TAG).e("mesh only: tunnel refused code=%s", error.code)
                return false
            } finally {
                // The descriptor is closed whether start succeeded or threw.
                closeDescriptor(keptFd)
            }
        // The old tunnel is detached, the new one attached, and only then is the old one closed,
        // so the root is not left on the tunnel being closed.
        if (live != null) root.detach()
        tunnel = started
        applied = settings
        root.attach(started, null)
        if (live != null) runCatching { live.close() }
        Timber.tag(TAG).i("mesh only: interface up exit=%b", settings.mode == MeshMode.EXIT)
        return true
    }

    /**
     * applied is left untouched; while it is null, apply never takes the unchanged shortcut and
     * always tries to move this tunnel.
     */
    @Synchronized fun adopt(kept: FvpnTunnel) {
        tunnel = kept
    }

    private fun dropAdopted() {
        if (applied == null) close()
    }

    /**
     * Returns at once with no tunnel, so repeated calls are harmless; errors from the native close
     * are ignored.
     */
    @Synchronized fun close() {
        val dying = tunnel ?: return
        root.detach()
        runCatching { dying.close() }
        tunnel = null
        applied = null
    }

    companion object {
        private const val TAG = "NE"

        /**
         * Two non-EXIT modes count as equal here, because only EXIT versus non-EXIT changes the
         * interface.
         */
        fun sameInterface(a: MeshNetSettings, b: MeshNetSettings): Boolean =
            a.addr4 == b.addr4 &&
                a.addr6 == b.addr6 &&
                (a.mode == MeshMode.EXIT) == (b.mode == MeshMode.EXIT) &&
                a.dnsServers == b.dnsServers &&
                a.searchDomains == b.searchDomains

        /**
         * ViaExit needs all of EXIT mode, an active exit and connected; for example, an EXIT
         * snapshot while disconnected with devicesOnlyUp set gives DevicesOnly.
         */
        fun shade(snapshot: MeshSnapshot?, connected: Boolean, devicesOnlyUp: Boolean): MeshShade? {
            val activeExit = snapshot?.activeExit
            return when {
                snapshot != null &&
                    snapshot.mode == MeshMode.EXIT &&
                    activeExit != null &&
                    connected -> MeshShade.ViaExit(snapshot.nameOf(activeExit))
                devicesOnlyUp -> MeshShade.DevicesOnly
                else -> null
            }
        }

        fun waitingSettings(): MeshNetSettings =
            MeshNetSettings(
                MeshMode.SERVING_ONLY,
                "192.0.2.1",
                "2001:db8::1",
                emptyList(),
            )

        /**
         * Example: current without addr4 and devicesOnly false returns that same current; with
         * devicesOnly true it returns waitingSettings instead.
         */
        fun startSettings(current: MeshNetSettings?, devicesOnly: Boolean): MeshNetSettings? =
            current?.takeIf { it.addr4 != null }
                ?: waitingSettings().takeIf { devicesOnly }
                ?: current

        /**
         * Each secret byte becomes two lowercase hex digits; listen_port=0 leaves the port choice
         * to the system, and the blank line ends the request.
         */
        fun uapi(): String {
            val key = FvpnIdentity.sessionKeyPair().secret.joinToString("") { "%02x".format(it) }
            return "private_key=$key\nlisten_port=0\n\n"
        }
    }
}
