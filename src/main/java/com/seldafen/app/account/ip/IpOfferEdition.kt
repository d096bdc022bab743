/*
 * Builds the purchase offer for the IP feature and handles its continue tap. IpOfferEdition.create
 * wires a ControlPlaneClient and EntitlementStore into a DirectIpOffer, and OfferContent renders
 * that offer's text with one button. A tap re-checks stillOffered, asks the offer for a handoff,
 * and branches on the IpHandoff result: open the URL, call onNeedAccount, flag the premium
 * requirement or show an error headline.
 */
package com.seldafen.app.account.ip

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.core.wire.ReasonCode
import kotlinx.coroutines.launch

val ipRenewContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_renew)) }

val ipOfferButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_offer_button))
}

/** Creates the direct edition of [IpOffer]. */
object IpOfferEdition {
    /**
     * Returns a new DirectIpOffer on each call; nothing is cached here.
     */
    fun create(client: ControlPlaneClient, entitlement: EntitlementStore): IpOffer = DirectIpOffer(client, entitlement)
}

/**
 * Offer body.
 *
 * Never runs the handoff on entry: the returned URL is opened only from the tap.
 */
@Composable
internal fun OfferContent(
    offer: DirectIpOffer,
    onNeedAccount: () -> Unit,
    stillOffered: suspend () -> Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // message, needPremium and busy are remembered per composition of this body, so they reset
    // when it leaves and re-enters composition.
    var message by remember { mutableStateOf<String?>(null) }
    var needPremium by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("ip.offer"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(R.string.ip_offer_subtitle), style = MaterialTheme.typography.bodyLarge)
        Text(stringResource(R.string.ip_before_1))
        Text(stringResource(R.string.ip_before_2))
        Text(stringResource(R.string.ip_where))
        if (needPremium) {
            Text(
                stringResource(R.string.ip_checkout_tier_required),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("ip.offer.tierRequired"),
            )
        }
        message?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("ip.offer.error"),
            )
        }
        Button(
            enabled = !busy,
            onClick = {
                busy = true
                scope.launch {
                    // Clearing both error displays first means each tap shows only the outcome of
                    // its own handoff.
                    needPremium = false
                    message = null
                    // If the view no longer offers the action by tap time, the tap ends quietly
                    // with no message and the button re-enabled.
                    if (!stillOffered()) {
                        busy = false
                        return@launch
                    }
                    when (val result = offer.handoff()) {
                        is IpHandoff.Opened ->
                            if (!openUrl(context, result.url)) {
                                message = ReasonCopy.of(ReasonCode.CP_UNREACHABLE).headline
                            }
                        IpHandoff.NeedAccount -> onNeedAccount()
                        IpHandoff.NeedPremium -> needPremium = true
                        is IpHandoff.Failed -> message = result.headline
                    }
                    // Every handoff branch falls through to here, so the button re-enables after
                    // opening a URL, navigating or showing an error.
                    busy = false
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("ip.offer.continue"),
        ) { Text(stringResource(R.string.ip_offer_button)) }
    }
}

/**
 * Starts an ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK, which lets it launch from a
 * non-activity context. Returns false only when no activity can handle the intent; other
 * exceptions propagate.
 */
private fun openUrl(context: Context, url: String): Boolean =
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
