package com.seldafen.tunnel.net

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelStore
import com.seldafen.tunnel.service.sharedTunnelDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Reconnects after a reboot when the VPN is prepared, data use was accepted and a last location
 * is recorded.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        // Any other action returns before goAsync, so no pending result is left unfinished.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != ACTION_QUICKBOOT_POWERON) {
            return
        }

        // goAsync keeps the broadcast alive until the coroutine below has finished.
        val pending = goAsync()
        // The application context is taken because the coroutine outlives this onReceive call.
        val appContext = context.applicationContext

        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (val outcome = checkPrepare(appContext)) {
                    PrepareOutcome.Ready -> Unit
                    is PrepareOutcome.NeedsConsent,
                    PrepareOutcome.ProfileConflict -> {
                        // Consent needs the user, whom a receiver cannot ask; a profile owner
                        // blocks the VPN outright.
                        if (outcome is PrepareOutcome.ProfileConflict) {
                            Timber.tag(TAG).w("boot: a profile owner controls this device's VPN")
                        }

                        return@launch
                    }
                }

                val store = TunnelStore(sharedTunnelDataStore(appContext))
                val location = store.lastLocation()
                val dataUseAccepted = store.dataUseAccepted()

                if (bootShouldConnect(dataUseAccepted, location)) {
                    // requireNotNull cannot throw here: bootShouldConnect is true only when
                    // location is non-null.
                    TunnelRuntime.connect(appContext, requireNotNull(location))
                } else if (location != null) {
                    Timber.tag(TAG).d("boot: held reason=data_use_not_accepted")
                }
            } finally {
                // finish runs on every path, including early returns and exceptions, so the
                // broadcast is always released.
                pending.finish()
            }
        }
    }

    companion object {

        /** The OEM quick-boot broadcast, handled like BOOT_COMPLETED. */
        private const val ACTION_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"

        private const val TAG = "NE"

        /** Enables or disables this receiver component without killing the app. */
        fun setEnabled(context: Context, enabled: Boolean) {

            val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED

            context.packageManager.setComponentEnabledSetting(ComponentName(context, BootReceiver::class.java), state, PackageManager.DONT_KILL_APP)
        }

        fun isEnabled(context: Context): Boolean {
            val state =
                context.packageManager.getComponentEnabledSetting(ComponentName(context, BootReceiver::class.java))

            // Only an explicit ENABLED state counts; the default state, which defers to the
            // manifest, reads as false.
            return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
    }
}
