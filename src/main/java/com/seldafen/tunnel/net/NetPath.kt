package com.seldafen.tunnel.net

import android.content.Context
import android.net.Network
import com.seldafen.jni.FvpnxDoor
import com.seldafen.tunnel.identity.EngineObservation
import com.seldafen.tunnel.identity.VerifiedCatalog
import java.io.File

/**
 * The process-wide network-path bridge.
 *
 * Holds the live gate, the current network handle and the foreground gate,
 * forwards the path into the native door on every update, and replays the
 * foreground gate into the registered driver when the live gate flips.
 *
 * Updates are serialized: each one re-pushes the latest state.
 */
object NetPath {

    /**
     * Only [create] sets this, and only for a driver built on the default "fvpnx" directory.
     */
    @Volatile
    private var driver: NetDriver? = null

    @Volatile
    private var foreground = false

    @Volatile
    private var live = false

    @Volatile
    private var networkHandle = 0L

    /**
     * Test seam. By default the path is pushed into the native door;
     * unit tests can observe the pushes without the .so.
     */
    internal var setPath: (Boolean, Long) -> Unit = { live, handle ->
        FvpnxDoor.setPath(live, handle)
    }

    /** Whether [net] exists and is usable. */
    fun active(net: NetDriver?): Boolean = net != null && net.usable

    /**
     * Records the foreground gate; it is replayed into the driver when
     * [onLive] flips the live gate.
     */
    fun onForeground(on: Boolean) {
        foreground = on
    }

    /** Restores the default [setPath]. */
    internal fun resetForTest() {
        setPath = { on, handle -> FvpnxDoor.setPath(on, handle) }
    }

    /** Sets the live gate and, when given, the network handle, in one push. */
    @Synchronized
    fun onLive(isLive: Boolean, network: Network?) {
        // Computed before [live] is overwritten, so the foreground replay runs only when the gate
        // actually changes.
        val flipped = live != isLive
        live = isLive
        // A null network keeps the previous handle here, unlike [onNetwork], which resets it to 0.
        if (network != null) networkHandle = network.networkHandle
        push()
        if (flipped) {
            // Re-stamp the foreground gate in the driver after a live flip.
            driver?.observe(EngineObservation.Foreground(false))
            // Sending false before the recorded value leaves the driver on [foreground], whatever
            // it held before the flip.
            driver?.observe(EngineObservation.Foreground(foreground))
        }
    }

    /** Sets the current network handle (0 without a network) and pushes. */
    @Synchronized
    fun onNetwork(network: Network?) {
        // No network pushes handle 0.
        networkHandle = network?.networkHandle ?: 0L
        push()
    }

    /** Like [onNetwork], but ignored while the live gate is set. */
    @Synchronized
    fun onObservedNetwork(network: Network?) {
        // While live, observed networks cannot overwrite the handle that [onLive] set.
        if (live) return
        onNetwork(network)
    }

    /**
     * Forwards the current state to the native door, fire-and-forget: a
     * failure is ignored and the next push carries the latest state again.
     */
    @Synchronized
    private fun push() {
        // A throwing door leaves the fields unchanged, so the next push resends the same state.
        runCatching { setPath(live, networkHandle) }
    }

    /**
     * Builds the driver over a [NetStore] in [dir]. Only a driver built on
     * the default "fvpnx" directory is registered here.
     */
    fun create(
        context: Context,
        edgesRequest: suspend () -> NetRequest?,
        bootstrap: (suspend () -> Pair<VerifiedCatalog, String>?)? = null,
        dir: File = File(context.applicationContext.noBackupFilesDir, "fvpnx"),
    ): NetDriver {
        val app = context.applicationContext
        val netDriver = NetDriver(
            store = NetStore(dir),
            schedule = NetWake.scheduler(app),
            edgesRequest = edgesRequest,
            trust = "platform",
            bootstrap = bootstrap,
            openDoor = { cfg, host ->
                FvpnxDoor.initPlatformVerifier(app)
                NativeNetDoor(FvpnxDoor.create(cfg, host))
            },
        )
        // Drivers built on any other directory are returned but not registered, so they never
        // receive the foreground replay.
        if (dir.name == "fvpnx") driver = netDriver
        return netDriver
    }
}
