/*
 * Watches networks that offer internet and, whenever one's capabilities change, decides off the
 * main thread whether to reconnect the tunnel to the last stored location. One registered callback
 * hands each signal to a coroutine on the IO dispatcher, and the evaluating flag lets only one
 * evaluation run at a time. An evaluation checks its holds in a fixed order: on-demand setting,
 * disconnected status, halting failure, data-use disclosure, user stop, the Registry rate gate,
 * the network decision and VPN preparation. Only when all pass does it record the attempt time and
 * call connect. Nothing happens until start registers the callback.
 */
package com.seldafen.tunnel.net

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.OnDemandSetting
import com.seldafen.tunnel.door.OnDemand
import com.seldafen.tunnel.door.Registry
import com.seldafen.tunnel.door.SettingsDoor
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelStore
import com.seldafen.tunnel.service.sharedTunnelDataStore

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * The auto-connect orchestrator — networks with `INTERNET` observed through
 * [`ConnectivityManager`]: intent + network state ([`evaluate`]) feed [`OnDemand.decide`]; a fire
 * goes through [`checkPrepare`] then [`TunnelRuntime.connect`]; a halting failure, a `user_stopped`
 * hold, or an unmet data-use disclosure holds the session down, and every re-fire is gated by
 * [`Registry.ondemandMayConnect`].
 *
 * Wifi facts read at decision time: SSID only with location permission, open security as
 * `true`/`false` (API 33+, `null` below or when unknown).
 */
public object AutoConnectEngine {
    /**
     * Reset to false whenever registration does not complete, so a later start can try again.
     */
    private val started = AtomicBoolean(false)
    /**
     * Shared by the callback and its coroutine, and cleared in finally so that a thrown evaluation
     * does not block all later signals.
     */
    private val evaluating = AtomicBoolean(false)
    /**
     * The SupervisorJob keeps one failed evaluation from cancelling the scope, so later launches
     * still run.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Null until the first fire in this process, and written only just before connect. It is read
     * by later evaluations on other IO threads, hence the volatile.
     */
    @Volatile
    private var lastAttemptEpochSeconds: Long? = null

    /** Registers the network callback once per process; safe to call on every process start. */
    public fun start(context: Context) {
        // compareAndSet means concurrent or repeated calls register at most one callback.
        if (!started.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        val connectivity =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivity == null) {
            started.set(false)
            return
        }
        val request = NetworkRequest
            .Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        try {
            connectivity.registerNetworkCallback(request, callback(appContext))
        } catch (error: Throwable) {
            started.set(false)
            Timber.tag(TAG).w("auto-connect: callback registration failed err=%s", error.javaClass.simpleName)
        }
    }

    private fun callback(context: Context): ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            // A signal dropped while an evaluation runs is not replayed, so a change made during
            // one evaluation waits for the next callback.
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // Only one evaluation runs at a time; signals arriving meanwhile are dropped.
                if (!evaluating.compareAndSet(false, true)) return
                scope.launch {
                    try {
                        evaluate(context, capabilities)
                    } catch (error: Exception) {
                        Timber.tag(TAG).w("auto-connect: evaluation failed err=%s", error.javaClass.simpleName)
                    } finally {
                        evaluating.set(false)
                    }
                }
            }
        }

    private suspend fun evaluate(context: Context, capabilities: NetworkCapabilities) {
        // Waits before reading status or the last failure, so that neither is read from runtime
        // state that has not been restored yet.
        TunnelRuntime.awaitHydrated()
        val store = TunnelStore(sharedTunnelDataStore(context))
        val settings = store.settings()
        if (SettingsDoor.effectiveOnDemand(settings) == OnDemandSetting.NEVER) return
        // Fires only from DISCONNECTED; any connecting or connected state leaves the session
        // alone.
        if (TunnelRuntime.status.value != TunnelHostStatus.DISCONNECTED) return
        if (heldByHaltingFailure(store)) return
        if (deniedByMissingDisclosure(store)) {
            Timber.tag(TAG).d("auto-connect: held reason=data_use_not_accepted")
            return
        }
        if (TunnelRuntime.isAutoConnectSuppressed()) {
            Timber.tag(TAG).d("auto-connect: held reason=user_stopped")
            return
        }
        // Whole seconds by integer division, so 5_250 ms becomes 5.
        val nowEpochSeconds = System.currentTimeMillis() / 1000
        if (!Registry.ondemandMayConnect(nowEpochSeconds, lastAttemptEpochSeconds)) return
        val net = net(context, capabilities)
        if (!OnDemand.decide(settings.onDemand, settings.killSwitch, settings.trustedNetworks, net)) return
        when (checkPrepare(context)) {
            is PrepareOutcome.Ready -> {}

            is PrepareOutcome.NeedsConsent -> return

            PrepareOutcome.ProfileConflict -> {
                Timber.tag(TAG).w("auto-connect: a profile owner controls this device's VPN")
                return
            }
        }
        // With no stored location it returns before recording the attempt, so the rate gate is not
        // used up.
        val last = store.lastLocation() ?: return
        // Set before connect, so the next evaluation is gated even if this connect fails.
        lastAttemptEpochSeconds = nowEpochSeconds
        Timber.tag(TAG).i("auto-connect: firing net=%s", describe(net))
        TunnelRuntime.connect(context, last)
    }

    /**
     * A halting failure — the live one, else the stored one — holds the session down.
     */
    internal suspend fun heldByHaltingFailure(store: TunnelStore): Boolean {
        // The live failure wins over the stored one; with neither, nothing is held.
        val code = TunnelRuntime.lastFailure.value ?: store.lastFailure()?.code ?: return false
        if (!code.haltsRestart) return false
        Timber.tag(TAG).d("auto-connect: held reason=%s", code.id)
        return true
    }

    /**
     * `ondemand` does not fire while the data-use disclosure has not been accepted.
     */
    internal suspend fun deniedByMissingDisclosure(store: TunnelStore): Boolean =
        !store.dataUseAccepted()

    /**
     * The order decides mixed transports: a network reporting both cellular and wifi is classed as
     * Cellular, so trusted-network SSIDs are never consulted for it.
     */
    private fun net(context: Context, capabilities: NetworkCapabilities): OnDemand.Net = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> OnDemand.Net.Cellular

        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> OnDemand.Net.Ethernet

        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> wifi(context, capabilities)

        else -> OnDemand.Net.Other
    }

    private fun wifi(context: Context, capabilities: NetworkCapabilities): OnDemand.Net.Wifi {
        val info = wifiInfo(context, capabilities)
        // OPEN and OWE count as open, and every other type as secured. It stays null below API 33
        // or when no WifiInfo is available.
        val security = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            info?.currentSecurityType?.let { type ->
                when (type) {
                    WifiInfo.SECURITY_TYPE_OPEN, WifiInfo.SECURITY_TYPE_OWE -> true

                    else -> false
                }
            }
        } else {
            null
        }
        val locationGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Strips the surrounding quotes the platform puts on SSIDs, so "\"Home\"" becomes Home.
        var ssid = info?.ssid?.trim('"')
        // Without fine-location permission the SSID is dropped, even if the platform returned one.
        if (!locationGranted || ssid.isNullOrEmpty() || ssid == UNKNOWN_SSID_LITERAL) ssid = null
        return OnDemand.Net.Wifi(open = security, ssid = ssid)
    }

    private fun wifiInfo(context: Context, capabilities: NetworkCapabilities): WifiInfo? {
        // From API 29 the info comes from the capabilities themselves. Below that, the WifiManager
        // call is wrapped so that any failure yields null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return capabilities.transportInfo as? WifiInfo
        }
        @Suppress("DEPRECATION")
        return runCatching { (context.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo }
            .getOrNull()
    }

    /**
     * Only the network kind is logged, never the SSID.
     */
    private fun describe(net: OnDemand.Net): String = net.kind

    private const val TAG = "NE"

    /** The platform's "SSID unavailable" sentinel. */
    private const val UNKNOWN_SSID_LITERAL = "<unknown ssid>"
}
