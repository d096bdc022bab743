package com.seldafen.app.billing.web

import android.content.Context
import android.content.pm.PackageManager

import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.edition.Edition
import com.seldafen.app.l10n.AppLanguage
import com.seldafen.tunnel.service.TunnelRuntime

import kotlinx.coroutines.CoroutineScope

/**
 * Constructs [WebCheckout] with the app-side wiring: the epoch clock in seconds, the tunnel's last
 * access method, the UI locale, whether the device is a TV (leanback), and the build's partner.
 */
fun webCheckoutFor(
    context: Context,
    client: ControlPlaneClient,
    store: EntitlementStore,
    scope: CoroutineScope,
): WebCheckout = WebCheckout(
    client = client,
    entitlementStore = store,
    scope = scope,
    clock = { System.currentTimeMillis() / 1000 },
    rung = { if (TunnelRuntime.lastAccessMethod.value == "relay") "relay" else "direct" },
    locale = { AppLanguage.uiLocale() },
    isTv = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
    partner = { Edition.partner },
)
