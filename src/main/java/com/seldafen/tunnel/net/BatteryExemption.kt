package com.seldafen.tunnel.net

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.seldafen.tunnel.service.sharedTunnelDataStore
import kotlinx.coroutines.flow.first

/**
 * Exemption from battery optimisation: whether the app holds it, whether to ask the user for it,
 * and the settings intent that asks.
 */
object BatteryExemption {

    internal val KEY_PROMPTED = booleanPreferencesKey("fvpn.tunnel.net.battery_exemption_prompted")

    fun isExempt(context: Context): Boolean {
        // Without the power service this reports not exempt, so shouldPrompt goes on to check the
        // stored flag.
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false

        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** True when the app is not exempt and the user has not been asked yet. */
    suspend fun shouldPrompt(context: Context): Boolean {
        if (isExempt(context)) {
            return false
        }

        // A missing key counts as not yet asked, so the prompt is offered once on a fresh install.
        return !(sharedTunnelDataStore(context).data.first()[KEY_PROMPTED] ?: false)
    }

    suspend fun markPrompted(context: Context) {
        sharedTunnelDataStore(context).edit { prefs -> prefs[KEY_PROMPTED] = true }
    }

    fun intent(context: Context): Intent {
        // The package URI names this app as the one the system dialog asks about.
        return Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
    }
}
