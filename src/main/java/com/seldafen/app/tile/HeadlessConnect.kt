package com.seldafen.app.tile

import android.content.Context
import android.content.Intent
import android.net.VpnService

import com.seldafen.app.connect.ConnectGate
import com.seldafen.app.connect.ConnectGateStep
import com.seldafen.app.connect.GuardVerdict
import com.seldafen.app.onboarding.OnboardingStore
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.IntentRouter
import com.seldafen.app.shell.SelectedLocation

import kotlinx.coroutines.flow.first

/** How a connect asked for without a screen (tile, widget, assistant) ended. */
enum class HeadlessConnect {
    /** The connect was handed to the router. */
    CONNECTED,

    /** The OS VPN consent is still needed; [vpnConsentIntent] asks for it. */
    NEEDS_VPN_CONSENT,

    /** The data-use disclosure has not been accepted; only the app can show it. */
    NEEDS_DATA_USE_DISCLOSURE,

    /** The location needs a higher tier. */
    LOCKED,

    /** No location is chosen. */
    CHOOSE,
}

/** The activity that asks for VPN consent and then connects to [EXTRA_LOCATION_ID]. */
const val VPN_CONSENT_ACTIVITY: String = "com.seldafen.app.tile.VpnConsentActivity"

/** String extra on [vpnConsentIntent]: the id of the location to connect to once consent is given. */
const val EXTRA_LOCATION_ID: String = "com.seldafen.app.tile.extra.LOCATION_ID"

/**
 * Connects to [location] without a screen when everything allows it: the [guard] first, then the
 * data-use disclosure, then the OS VPN consent ([VpnService.prepare]), in the order the connect
 * screen's gate asks them. Otherwise nothing is started and the answer says what is needed.
 */
suspend fun connectOrRequestConsent(
    context: Context,
    router: IntentRouter,
    location: SelectedLocation,
    guard: suspend (SelectedLocation) -> GuardVerdict,
): HeadlessConnect {
    when (guard(location)) {
        GuardVerdict.Consent -> return HeadlessConnect.NEEDS_DATA_USE_DISCLOSURE
        GuardVerdict.Choose -> return HeadlessConnect.CHOOSE
        is GuardVerdict.Locked -> return HeadlessConnect.LOCKED
        GuardVerdict.Connect -> Unit
    }
    val accepted = OnboardingStore.forApp(context).dataUseAccepted.first()
    return when (ConnectGate.next(accepted, VpnService.prepare(context) != null)) {
        ConnectGateStep.DATA_USE -> HeadlessConnect.NEEDS_DATA_USE_DISCLOSURE
        ConnectGateStep.VPN_CONSENT -> HeadlessConnect.NEEDS_VPN_CONSENT
        ConnectGateStep.PROCEED -> {
            router.perform(Action.Connect(location))
            HeadlessConnect.CONNECTED
        }
    }
}

/** The intent of the activity that asks for VPN consent and then connects to [locationId]. */
fun vpnConsentIntent(context: Context, locationId: String): Intent =
    Intent()
        .setClassName(context, VPN_CONSENT_ACTIVITY)
        .putExtra(EXTRA_LOCATION_ID, locationId)
