/*
 * Builds a one-shot diagnostic snapshot of the device's network, power, permission and tunnel
 * state as an AskDiagSystem of plain wire strings and flags. current() reads the system services
 * and TunnelRuntime, then uses the private helpers to pick the non-VPN network's capabilities and
 * translate them into words. Missing services or networks leave fields null rather than failing.
 */
package com.seldafen.app.assistant

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import com.seldafen.tunnel.net.BatteryExemption
import com.seldafen.tunnel.net.PathFacts
import com.seldafen.tunnel.service.TunnelRuntime
import java.net.Inet6Address

object AskSystemState {

    /**
     * Capabilities of the first foreground network that is not a VPN, falling back to the
     * active network's capabilities.
     */
    private fun underlyingCapabilities(cm: ConnectivityManager): NetworkCapabilities? {
        // A VPN network is skipped so its capabilities don't hide the physical link's type and
        // metering.
        val all = cm.allNetworks.asSequence().mapNotNull { cm.getNetworkCapabilities(it) }
        // With no non-VPN foreground network, the active network's capabilities are used instead,
        // or null when nothing is active.
        return all.firstOrNull {
            !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
        }
            ?: cm.getNetworkCapabilities(cm.activeNetwork ?: return null)
    }

    /** `PathFacts` -> wire words. */
    private fun wireNetworkWord(facts: PathFacts): String = when (facts) {
        PathFacts.WIFI -> "wifi"
        PathFacts.CELLULAR -> "cellular"
        PathFacts.ETHERNET -> "ethernet"
        PathFacts.NONE -> "none"
        // VPN, Bluetooth and other paths collapse into "other", so only five words reach the wire.
        PathFacts.VPN, PathFacts.BLUETOOTH, PathFacts.OTHER -> "other"
    }

    /** "strict" when the link's private DNS is active, otherwise "off". */
    private fun privateDnsWord(linkProperties: LinkProperties): String {
        return if (linkProperties.isPrivateDnsActive) "strict" else "off"
    }

    fun current(context: Context): AskDiagSystem {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.let(::underlyingCapabilities)
        val link = cm?.activeNetwork?.let(cm::getLinkProperties)
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // prepare returns null once VPN consent is already held; an Intent back means consent is
        // needed, reported as "revoked".
        val vpnConsent = if (VpnService.prepare(context) == null) "granted" else "revoked"
        val notificationPermission = if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "granted" else "denied"

        // The unnamed second argument inverts NOT_METERED, so true means metered and null means
        // unknown; alwaysOn maps true to "this_app", false to "none", and keeps null.
        return AskDiagSystem(
            network = caps?.let { PathFacts.of(it) }?.let(::wireNetworkWord) ?: "none",
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)?.not(),
            ipv6 = link?.linkAddresses?.any { it.address is Inet6Address },
            lowPower = power?.isPowerSaveMode,
            vpnPermission = vpnConsent,
            notifications = notificationPermission,
            batteryUnrestricted = BatteryExemption.isExempt(context),
            alwaysOn = TunnelRuntime.isAlwaysOn.value?.let { if (it) "this_app" else "none" },
            lockdown = TunnelRuntime.isLockdownEnabled.value,
            privateDns = link?.let(::privateDnsWord),
        )
    }
}
