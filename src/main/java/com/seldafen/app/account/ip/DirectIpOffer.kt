/*
 * Serves the dedicated-IP add-on through the control-plane client. It fetches the add-on listing,
 * mints a checkout handoff and supplies the Compose entry points. handoff checks the entitlement
 * snapshot for a linked account before any request, builds the checkout body, posts it with the
 * device attached, and maps every outcome to an IpHandoff. Offer and Renew both render
 * OfferContent with this instance, but Renew first waits for a tap.
 */
package com.seldafen.app.account.ip

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R
import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.ControlPlaneOutcome
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.l10n.AppLanguage
import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.wire.ReasonCode
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * The direct reading of [IpOffer]: `GET /v1/checkout/addons` and
 * `POST /v1/billing/checkout/handoff` with product `"dedicated"`.
 */
class DirectIpOffer(
    private val client: ControlPlaneClient,
    private val entitlement: EntitlementStore,
    private val locale: () -> String = { AppLanguage.uiLocale() },
) : IpOffer {
    // Returns the body only for a Sent outcome with status exactly 200. Any other status,
    // Throttled, TransportFailed or a thrown exception yields null.
    override suspend fun addons(): String? =
        try {
            (client.call("GET", ADDONS_PATH, body = null, withDevice = false) as? ControlPlaneOutcome.Sent)
                ?.takeIf { it.status == 200 }
                ?.body
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being turned into a null
            // result.
            throw e
        } catch (_: Exception) {
            null
        }

    /**
     * Mints a checkout handoff URL for the dedicated IP. Needs a linked
     * account; a tier refusal maps to [IpHandoff.NeedPremium].
     */
    suspend fun handoff(): IpHandoff {
        // A missing snapshot and an unlinked account both give NeedAccount without touching the
        // network.
        val snapshot = entitlement.entitlement.value.snapshot ?: return IpHandoff.NeedAccount
        val account = snapshot.account
        if (account == null || !account.linked) return IpHandoff.NeedAccount

        // If no checkout body can be built, the CP_INTERNAL headline is returned and no request is
        // sent.
        val body = AppRegistry.checkoutBody(locale(), partner = null, addon = "dedicated")
            ?: return IpHandoff.Failed(ReasonCopy.of(ReasonCode.CP_INTERNAL).headline)

        return when (val outcome = client.call("POST", HANDOFF_PATH, body = body, withDevice = true)) {
            is ControlPlaneOutcome.Sent ->
                if (outcome.status in 200..299) {
                    // A 2xx whose body checkoutStart cannot read, such as an empty 204, is
                    // reported as CP_INTERNAL.
                    AppRegistry.checkoutStart(outcome.body)?.let { IpHandoff.Opened(it.url) }
                        ?: IpHandoff.Failed(ReasonCopy.of(ReasonCode.CP_INTERNAL).headline)
                } else {
                    // A non-2xx reply is classified by the refusal code in its body. Only
                    // CP_TIER_REQUIRED becomes NeedPremium; any other code returns its own
                    // headline.
                    when (val code = AppRegistry.refusalCode(outcome.body)) {
                        ReasonCode.CP_TIER_REQUIRED -> IpHandoff.NeedPremium
                        else -> IpHandoff.Failed(ReasonCopy.of(code).headline)
                    }
                }
            ControlPlaneOutcome.Throttled ->
                IpHandoff.Failed(ReasonCopy.of(ReasonCode.CP_RATE_LIMITED).headline)
            is ControlPlaneOutcome.TransportFailed ->
                IpHandoff.Failed(ReasonCopy.of(ReasonCode.CP_UNREACHABLE).headline)
        }
    }

    @Composable
    override fun Offer(onNeedAccount: () -> Unit, stillOffered: suspend () -> Boolean) {
        OfferContent(this, onNeedAccount, stillOffered)
    }

    @Composable
    override fun Renew(onNeedAccount: () -> Unit, stillOffered: suspend () -> Boolean) {
        // The offer opens behind a tap, and only once stillOffered confirms it.
        var open by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // The open flag is flipped only when stillOffered returns true, so a tap answered false
        // leaves the button in place. Once open, the flag stays set while this composition keeps
        // its remembered state.
        if (!open) {
            androidx.compose.material3.OutlinedButton(
                onClick = { scope.launch { if (stillOffered()) open = true } },
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .testTag("ip.renew"),
            ) { androidx.compose.material3.Text(stringResource(R.string.ip_renew)) }
        } else {
            OfferContent(this, onNeedAccount, stillOffered)
        }
    }

    companion object {
        const val HANDOFF_PATH = "/v1/billing/checkout/handoff"
        const val ADDONS_PATH = "/v1/checkout/addons"
    }
}
