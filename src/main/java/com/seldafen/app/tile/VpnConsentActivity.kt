/*
 * Turns a headless connect that still lacks OS VPN consent into a real connect. onCreate reads the
 * location id from the launching intent and either connects at once or opens the system consent
 * dialog. onActivityResult reads the same id from the same intent, so the intent carries it across
 * the dialog. Once the dialog answers, the activity either starts the tunnel or shows a short
 * toast, and then it finishes.
 */
package com.seldafen.app.tile

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import com.seldafen.app.R
import com.seldafen.tunnel.service.TunnelRuntime

/**
 * The invisible activity behind [vpnConsentIntent]: asks the OS for VPN consent
 * ([VpnService.prepare]) and, once it is given, connects to [EXTRA_LOCATION_ID].
 */
class VpnConsentActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity is already waiting for the system dialog's answer.
        if (savedInstanceState != null) return
        // Without a location there is nothing to connect to, so the activity closes at once and
        // never asks for consent.
        val locationId = intent.getStringExtra(EXTRA_LOCATION_ID)
        if (locationId == null) {
            finish()
            return
        }
        // A null result means this app already holds VPN consent, so the connect goes ahead with
        // no dialog.
        val prepare = VpnService.prepare(this)
        if (prepare == null) {
            connect(locationId)
        } else {
            // The answer comes back in onActivityResult under REQUEST_VPN_CONSENT, and the
            // activity stays open until then.
            startActivityForResult(prepare, REQUEST_VPN_CONSENT)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored and leave the activity open.
        if (requestCode != REQUEST_VPN_CONSENT) return
        val locationId = intent.getStringExtra(EXTRA_LOCATION_ID)
        // The connect needs both a granted result and an id. A cancel, or any other result code,
        // shows the denied toast.
        if (resultCode == RESULT_OK && locationId != null) {
            connect(locationId)
        } else {
            Toast.makeText(applicationContext, R.string.vpn_consent_denied, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Starts the tunnel with the application context rather than this short-lived activity, then
     * closes.
     */
    private fun connect(locationId: String) {
        TunnelRuntime.connect(applicationContext, locationId)
        finish()
    }

    private companion object {
        const val REQUEST_VPN_CONSENT = 1
    }
}
